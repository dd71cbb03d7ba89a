/*
 * Records the reply to one in-process method call. call passes a fresh instance as the
 * MethodChannel.Result to DartExecutor.invokeMethod and returns it. That executor runs the handler
 * before returning, so the fields are already filled when the plugin answers before its handler
 * returns. A later answer from another thread fills them afterwards. toString checks
 * notImplemented first, then an error code, and otherwise prints the value.
 */
package com.example.deep_alpha;

import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side of a method call on the launched app and keeps what the plugin answered.
 */
public final class DartSide implements MethodChannel.Result {
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public static DartSide call(MainActivity activity, String channel, String method, Object arguments) {
        DartSide reply = new DartSide();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, reply);
        return reply;
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // errorDetails is not kept; only the code and message reach the test.
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }

    @Override
    public String toString() {
        return notImplemented ? "not implemented" : errorCode != null ? errorCode + ": " + errorMessage : String.valueOf(value);
    }
}
