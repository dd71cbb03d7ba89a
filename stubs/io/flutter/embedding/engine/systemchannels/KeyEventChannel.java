// Stand-in for Flutter's KeyEventChannel: only its response handler interface.
package io.flutter.embedding.engine.systemchannels;

public class KeyEventChannel {
    public interface EventResponseHandler {
        void onKeyEventHandled(boolean isEventHandled);
    }
}
