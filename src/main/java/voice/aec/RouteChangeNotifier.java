package voice.aec;

import A0.o_2;

import android.util.Log;

import r0.g_2;

import z0.b_2;

public final class RouteChangeNotifier implements Runnable {
    public final g_2 sink;
    public final boolean hasHeadset;
    public final VoiceAecPlugin engine;
    public final String routeLog;

    public RouteChangeNotifier(g_2 eventSink, boolean hasHeadset, VoiceAecPlugin voiceAecPlugin, String routeLog) {
        this.sink = eventSink;
        this.hasHeadset = hasHeadset;
        this.engine = voiceAecPlugin;
        this.routeLog = routeLog;
    }

    @Override
    public final void run() {
        try {
            // speakerOn is read when the task runs, not when it is created, so it reflects any
            // route change made in between.
            this.sink.a(o_2.Q(new b_2[]{new b_2("type", "route_changed"), new b_2("hasHeadset", Boolean.valueOf(this.hasHeadset)), new b_2("speakerOn", Boolean.valueOf(this.engine.speakerOn)), new b_2("routeLog", this.routeLog)}));
        } catch (Exception e) {
            // Listener failures are logged, not rethrown, so they never reach the posting thread.
            Log.w("VoiceAecPlugin", "routeEventSink success failed: " + e.getMessage());
        }
    }
}
