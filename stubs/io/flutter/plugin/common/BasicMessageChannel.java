// Stand-in for Flutter's BasicMessageChannel: only its reply interface.
package io.flutter.plugin.common;

public class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
