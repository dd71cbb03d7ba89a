package voice.aec;

import N.Q_2;

import android.app.Activity;

import g0.d_2;

import h.o_2;

import q0.k;

import r0.i_2;
import r0.n_2;

/**
 * Keeps the current window's keep-screen-on flag in step with calls on the method channel.
 */
public final class WakelockPlugin implements n0.b_2, n_2, o0.a_2 {
    public i_2 channel;
    public d_2 activity;
    public boolean pendingKeepScreenOn;

    @Override
    public void onAttachedToEngine(n0.a_2 binding) {
        J0.i_2.e(binding, "binding");
        // The channel name must match the one used by the caller on the other side.
        i_2 channel2 = new i_2(binding.c, "wakelock/method", 1);
        this.channel = channel2;
        channel2.b(this);
    }

    @Override
    public void onDetachedFromEngine(n0.a_2 binding) {
        J0.i_2.e(binding, "binding");
        i_2 channel2 = this.channel;
        if (channel2 != null) {
            // Clears the handler so calls after detach are no longer delivered here.
            channel2.b((n_2) null);
        }
        this.channel = null;
    }

    @Override
    public void onAttachedToActivity(o0.b_2 binding) {
        J0.i_2.e(binding, "binding");
        Activity activity2 = (Activity) ((o_2) binding).a_3;

        // An activity that is not a d_2 is ignored, and any earlier one is kept.
        d_2 d = activity2 instanceof d_2 ? (d_2) activity2 : null;
        if (d != null) {
            this.activity = d;
        }
        // Applies a request that arrived while no activity was attached.
        if (this.pendingKeepScreenOn) {
            d_2 d2 = this.activity;
            if (d2 == null) {
                this.pendingKeepScreenOn = true;
            } else {
                // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
                d2.getWindow().addFlags(128);
            }
            this.pendingKeepScreenOn = false;
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(o0.b_2 binding) {
        J0.i_2.e(binding, "binding");
        Activity activity2 = (Activity) ((o_2) binding).a_3;

        d_2 d = activity2 instanceof d_2 ? (d_2) activity2 : null;
        if (d != null) {
            this.activity = d;
        }
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void i(Q_2 call, k result) {
        J0.i_2.e(call, "call");
        if (J0.i_2.a((String) call.g, "setEnabled")) {
            // A missing "on" argument turns the flag off.
            Boolean on = (Boolean) call.z("on");
            boolean enabled = false;
            if (on != null) {
                enabled = on.booleanValue();
            }
            d_2 d = this.activity;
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
            result.d(Boolean.TRUE);
            return;
        }
        result.b();
    }
}
