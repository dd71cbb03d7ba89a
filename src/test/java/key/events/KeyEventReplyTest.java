/*
 * Checks that a KeyEventReply wrapped in another still gives the innermost EventResponseHandler
 * one boolean per reply. A handled field gives its own value, and a null reply or one without
 * handled gives false.
 */
package key.events;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyEventReplyTest {
    @Test
    public void theHandlerAlwaysHearsWhetherTheKeyWasHandled() throws JSONException {
        List<Boolean> heard = new ArrayList<>();
        // The outer reply forwards to an inner reply, so the chain of two is covered as well as
        // the direct handler.
        KeyEventReply reply = new KeyEventReply(new KeyEventReply((KeyEventChannel.EventResponseHandler) heard::add));
        reply.reply(new JSONObject("{\"handled\": true}"));
        reply.reply(new JSONObject("{\"handled\": false}"));
        reply.reply(null);
        reply.reply(new JSONObject("{\"type\": \"keydown\"}"));
        assertEquals(List.of(true, false, false, false), heard);
    }
}
