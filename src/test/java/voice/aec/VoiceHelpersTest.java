/*
 * Runs the plugin's task classes directly on the test thread, without channels. PcmWriter skips a
 * write for an old playback generation and restarts a stopped track. VoiceTask and
 * RouteChangeNotifier log, rather than throw, when their sink fails. A VoiceTask given a font
 * callback passes its payload to it.
 */
package voice.aec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.core.content.res.ResourcesCompat;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VoiceHelpersTest {
    /**
     * Throws on every event, so both tasks take their catch paths.
     */
    private static final EventChannel.EventSink FAILING_SINK = event -> {
        throw new IllegalStateException("listener gone");
    };

    @Test
    public void pcmWriterDropsAStaleGenerationAndRestartsAStoppedTrack() {
        VoiceAecPlugin engine = new VoiceAecPlugin();
        AudioTrack track = new AudioTrack.Builder()
            .setAudioFormat(new AudioFormat.Builder().setSampleRate(24000)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(8192)
            .build();
        // Writer 2 is behind generation 3, so it writes nothing, leaves writeCount at 0 and leaves
        // the track stopped.
        engine.playGeneration = 3;
        new PcmWriter(2, engine, track, new byte[960]).run();
        assertEquals(0, engine.writeCount);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

        // With a matching generation the track is started. One write is counted, and 960 bytes of
        // 16-bit mono are counted as 480 frames.
        new PcmWriter(3, engine, track, new byte[960]).run();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(1, engine.writeCount);
        assertEquals(480L, engine.framesWritten);
    }

    @Test
    public void failingAudioAndRouteListenersAreOnlyLogged() {
        new VoiceTask(1, FAILING_SINK, new byte[] {1}).run();
        new RouteChangeNotifier(FAILING_SINK, true, new VoiceAecPlugin(), "log").run();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoiceAecPlugin")) {
            logged.add(item.msg);
        }
        // Each failure is logged under the VoiceAecPlugin tag with the exception message appended.
        assertTrue(logged.contains("eventSink success failed: listener gone"));
        assertTrue(logged.contains("routeEventSink success failed: listener gone"));
    }

    @Test
    public void anyOtherKindHandsItsPayloadToTheFontCallback() {
        List<Typeface> retrieved = new ArrayList<>();
        // Kind 2 with a FontCallback: the typeface reaches onFontRetrieved unchanged.
        new VoiceTask(2, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                retrieved.add(typeface);
            }
        }, Typeface.MONOSPACE).run();
        assertEquals(List.of(Typeface.MONOSPACE), retrieved);
    }
}
