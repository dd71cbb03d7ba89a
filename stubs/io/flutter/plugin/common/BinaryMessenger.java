// Stand-in for Flutter's BinaryMessenger: with no encoding, a channel registers its own handler under its name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes any Object, where Flutter's version takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, Object handler);
}
