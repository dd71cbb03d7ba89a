package voice.aec;

import android.app.Activity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps the current window's keep-screen-on flag in step with calls on the method channel.
 */
public final class WakelockPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public MethodChannel channel;
    public FlutterActivity activity;
    public boolean pendingKeepScreenOn;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        // The channel name must match the one used by the caller on the other side.
        MethodChannel channel2 = new MethodChannel(binding.getBinaryMessenger(), "wakelock/method");
        this.channel = channel2;
        channel2.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        MethodChannel channel2 = this.channel;
        if (channel2 != null) {
            // Clears the handler so calls after detach are no longer delivered here.
            channel2.setMethodCallHandler((MethodChannel.MethodCallHandler) null);
        }
        this.channel = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Activity activity2 = binding.getActivity();

        // An activity that is not a FlutterActivity is ignored, and any earlier one is kept.
        FlutterActivity d = activity2 instanceof FlutterActivity ? (FlutterActivity) activity2 : null;
        if (d != null) {
            this.activity = d;
        }
        // Applies a request that arrived while no activity was attached.
        if (this.pendingKeepScreenOn) {
            FlutterActivity d2 = this.activity;
            if (d2 == null) {
                this.pendingKeepScreenOn = true;
            } else {
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
                d2.getWindow().addFlags(128);
                this.pendingKeepScreenOn = false;
            }
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Activity activity2 = binding.getActivity();

        FlutterActivity d = activity2 instanceof FlutterActivity ? (FlutterActivity) activity2 : null;
        if (d != null) {
            this.activity = d;
        }
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (Intrinsics.areEqual((String) call.method, "setEnabled")) {
            // A missing "on" argument turns the flag off.
            Boolean on = (Boolean) call.argument("on");
            boolean enabled = false;
            if (on != null) {
                enabled = on.booleanValue();
            }
            FlutterActivity d = this.activity;
            if (d == null) {
                // Deferred until an activity attaches; a later call overwrites the earlier
                // request.
                this.pendingKeepScreenOn = enabled;
            } else if (enabled) {
                d.getWindow().addFlags(128);
            } else {
                d.getWindow().clearFlags(128);
            }
            // Replies true even when the change was only deferred.
            result.success(Boolean.TRUE);
            return;
        }
        result.notImplemented();
    }
}
