/*
 * A Flutter plugin that keeps the screen on, or lets it turn off, when Dart asks over the
 * "wakelock/method" channel, by setting or clearing FLAG_KEEP_SCREEN_ON on the attached
 * FlutterActivity's window. A request that comes while no activity is attached is stored in
 * pendingKeepScreenOn and applied at the next onAttachedToActivity if it is true. The channel
 * exists from onAttachedToEngine to onDetachedFromEngine, and any activity detach drops the
 * activity reference.
 */
package voice.aec;

import android.app.Activity;
import android.view.WindowManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class WakelockPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public MethodChannel channel;
    public FlutterActivity activity;
    /**
     * A later request made while detached overwrites an earlier one, so only the last one counts.
     */
    public boolean pendingKeepScreenOn;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "wakelock/method");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        if (this.channel != null) {
            this.channel.setMethodCallHandler(null);
        }
        this.channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Activity attached = binding.getActivity();

        // An activity that is not a FlutterActivity is ignored, and any earlier one is kept.
        FlutterActivity flutterActivity = attached instanceof FlutterActivity ? (FlutterActivity) attached : null;
        if (flutterActivity != null) {
            this.activity = flutterActivity;
        }
        if (this.pendingKeepScreenOn) {
            // With no FlutterActivity ever attached, the request stays pending for a later attach.
            if (this.activity == null) {
                this.pendingKeepScreenOn = true;
            } else {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // The flag is cleared once applied so a later attach does not add the flag again.
                this.pendingKeepScreenOn = false;
            }
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    /**
     * Unlike onAttachedToActivity, this does not apply a pending request.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Activity attached = binding.getActivity();

        FlutterActivity flutterActivity = attached instanceof FlutterActivity ? (FlutterActivity) attached : null;
        if (flutterActivity != null) {
            this.activity = flutterActivity;
        }
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (Intrinsics.areEqual(call.method, "setEnabled")) {
            // A missing or null "on" argument counts as false, which clears the flag.
            Boolean on = call.argument("on");
            boolean enabled = false;
            if (on != null) {
                enabled = on.booleanValue();
            }
            if (this.activity == null) {
                this.pendingKeepScreenOn = enabled;
            } else if (enabled) {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Success is reported even when the request was only stored as pending.
            result.success(Boolean.TRUE);
            return;
        }
        // Any method other than setEnabled is answered as not implemented.
        result.notImplemented();
    }
}
