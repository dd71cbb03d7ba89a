/*
 * Turns a platform-channel reply to a key event into a handled flag and passes it to the event
 * response handler reached through two levels of owner, so the handler hears back once for each
 * reply.
 */
package key.events;

import android.util.Log;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyEventReply implements BasicMessageChannel.Reply<Object> {
    public final Object owner;

    public KeyEventReply(Object obj) {
        this.owner = obj;
    }

    @Override
    public void reply(Object obj) {
        // The owner is another reply wrapping the actual callback.
        KeyEventReply owner = (KeyEventReply) this.owner;
        // A null reply or one whose "handled" value cannot be read as a boolean counts as not
        // handled.
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) owner.owner).onKeyEventHandled(handled);
    }
}
