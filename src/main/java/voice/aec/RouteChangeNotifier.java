/*
 * Sends one "route_changed" map to a Flutter event sink. The map carries the headset flag and
 * route log given at construction, plus speakerOn read from the plugin when the task runs, so
 * later changes to speakerOn show up. An exception from the sink is logged as a warning and not
 * rethrown.
 */
package voice.aec;

import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class RouteChangeNotifier implements Runnable {
    public final EventChannel.EventSink sink;
    public final boolean hasHeadset;
    public final VoiceAecPlugin engine;
    public final String routeLog;

    public RouteChangeNotifier(EventChannel.EventSink eventSink, boolean hasHeadset, VoiceAecPlugin voiceAecPlugin, String routeLog) {
        this.sink = eventSink;
        this.hasHeadset = hasHeadset;
        this.engine = voiceAecPlugin;
        this.routeLog = routeLog;
    }

    @Override
    public final void run() {
        try {
            this.sink.success(MapsKt.mapOf(new Pair[]{new Pair("type", "route_changed"), new Pair("hasHeadset", Boolean.valueOf(this.hasHeadset)), new Pair("speakerOn", Boolean.valueOf(this.engine.speakerOn)), new Pair("routeLog", this.routeLog)}));
        } catch (Exception e) {
            Log.w("VoiceAecPlugin", "routeEventSink success failed: " + e.getMessage());
        }
    }
}
