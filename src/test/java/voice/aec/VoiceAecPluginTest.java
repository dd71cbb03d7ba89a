/*
 * Drives VoiceAecPlugin through the launched app as Dart would: method calls on voice_aec/method,
 * PCM in through playPcm, mic chunks out on voice_aec/audio and route events on voice_aec/route.
 * Robolectric shadows supply the audio hardware. ShadowAudioRecord feeds mic bytes,
 * ShadowAudioTrack reports each write to a listener, and ShadowAudioManager adds and removes
 * output devices. PCM is written on a plugin thread, so tests poll with waitFor while idling the
 * main looper, where device callbacks and route events run. Each test gets a fresh activity from
 * launch.
 */
package voice.aec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import com.example.deep_alpha.DartSide;
import com.example.deep_alpha.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The voice_aec jobs, played from the Dart side of the launched app. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAecPluginTest {
    private MainActivity app;
    private AudioManager audioManager;
    /**
     * Holds each route event map in the order sent; tests index into it, so its order matters.
     */
    private final List<Object> routeEvents = new CopyOnWriteArrayList<>();
    /**
     * Filled from the write listener, which may run on the plugin's write thread; copy-on-write
     * lists let the test thread read them while they grow.
     */
    private final List<AudioTrack> writtenTracks = new CopyOnWriteArrayList<>();
    private final List<Byte> writtenFirstBytes = new CopyOnWriteArrayList<>();
    /**
     * Not final, so a test can swap it before playback. The listener registered in launch reads
     * this field on every write, which is how interruptResetsCountersAndDropsQueuedPcm installs a
     * blocking one.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener onWrite = (track, data, format) -> {
        writtenTracks.add(track);
        writtenFirstBytes.add(data[0]);
    };

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioManager = app.getSystemService(AudioManager.class);
        // Subscribes before any test plugs a device, so the first route_changed lands at index 0.
        app.getFlutterEngine().getDartExecutor().listen("voice_aec/route", null, routeEvents::add);
        // Registers a lambda that defers to the field, so later reassignments of onWrite take
        // effect without registering again.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> onWrite.onAudioDataWritten(track, data, format));
    }

    @After
    public void clearSources() {
        // The source provider is set through a static call, so it is cleared so that a later test
        // doesn't read this test's bytes.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Returns only the success value; an error or notImplemented gives null, which the callers'
     * asserts then reject.
     */
    private Object call(String method, Object arguments) {
        return DartSide.call(app, "voice_aec/method", method, arguments).value;
    }

    /**
     * Returns the progress map, whose written and played counters are Longs and whose writeCount
     * is an Integer, as the asserts compare them.
     */
    private Map<?, ?> progress() {
        return (Map<?, ?>) call("getPlaybackProgress", null);
    }

    private void play(int firstByte) {
        // Four bytes, which the written counter counts as 2 frames, with a marker first byte so
        // write listeners can tell buffers apart. playPcm answers true even when the PCM is later
        // dropped, as after stopPlayback.
        assertEquals(true, call("playPcm", Map.of("data", new byte[] {(byte) firstByte, 0, 0, 0})));
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so callbacks
     * posted there run. It fails the test if the condition still doesn't hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private AudioDeviceInfo plug(int type) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // true notifies the registered device callbacks; idling the looper then runs the plugin's
        // callback, and any route event it sends, before plug returns.
        shadowOf(audioManager).addOutputDevice(device, true);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /**
     * Common start for the forced-speaker tests: afterwards the track has written exactly one
     * buffer of 2 frames with the speaker on.
     */
    private void playOnTheSpeaker() throws InterruptedException {
        plug(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        call("startPlayback", null);
        call("setSpeaker", Map.of("on", true));
        play(1);
        waitFor(() -> progress().get("writeCount").equals(1));
    }

    @Test
    public void recordingSendsMicChunksUntilStopped() throws InterruptedException {
        // Registers AEC, NS and AGC pre-processing effects so the plugin finds all three and
        // reports each as true in the session map.
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC}) {
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                AudioEffect.EFFECT_PRE_PROCESSING, "effect", "test"));
        }
        AtomicBoolean fed = new AtomicBoolean();
        // Hands out the bytes 7 and 9 once and returns 0 on every later read, so only the first
        // read yields data.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (fed.getAndSet(true)) {
                    return 0;
                }
                data[offset] = 7;
                data[offset + 1] = 9;
                return 2;
            }
        });
        List<Object> chunks = new CopyOnWriteArrayList<>();
        app.getFlutterEngine().getDartExecutor().listen("voice_aec/audio", null, chunks::add);

        Map<?, ?> session = (Map<?, ?>) call("startRecording", null);
        assertEquals(Map.of("session", 0, "aec", true, "ns", true, "agc", true, "sampleRate", 16000), session);
        waitFor(() -> !chunks.isEmpty());
        assertArrayEquals(new byte[] {7, 9}, (byte[]) chunks.get(0));
        // A second startRecording while recording returns the same map rather than opening another
        // session.
        assertEquals(session, call("startRecording", null));
        Map<?, ?> diagnostic = (Map<?, ?>) call("diagnostic", null);
        assertEquals(Set.of("framesRead", "lastReadRet", "isRecording", "recordState", "hasSink", "sessionId"), diagnostic.keySet());
        // The two bytes 7 and 9 make one 16-bit frame, so framesRead is 1.
        assertEquals(1L, diagnostic.get("framesRead"));
        assertEquals(true, diagnostic.get("isRecording"));
        assertEquals(1, diagnostic.get("recordState"));
        assertEquals(true, diagnostic.get("hasSink"));
        // Recording puts the audio manager into communication mode; stopRecording puts it back to
        // MODE_NORMAL.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        assertEquals(true, call("stopRecording", null));
        diagnostic = (Map<?, ?>) call("diagnostic", null);
        assertEquals(false, diagnostic.get("isRecording"));
        // After stop the session id reads -1 and no effect is left in ShadowAudioEffect's list.
        assertEquals(-1, diagnostic.get("sessionId"));
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void playedPcmReachesTheTrackAndIsCounted() throws InterruptedException {
        // Playback without recording is not shared with a record session and runs at 24000 Hz.
        assertEquals(Map.of("session", 0, "sharedWithRec", false, "sampleRate", 24000), call("startPlayback", null));
        play(1);
        waitFor(() -> progress().get("writeCount").equals(1));
        // written counts frames: play's four bytes are two 16-bit frames.
        assertEquals(2L, progress().get("written"));
        assertEquals(List.of((byte) 1), writtenFirstBytes);
    }

    @Test
    public void interruptResetsCountersAndDropsQueuedPcm() throws InterruptedException {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks inside the write of buffer 2, holding the write thread, so buffer 3 is still
        // queued when interruptPlayback runs.
        onWrite = (track, data, format) -> {
            writtenFirstBytes.add(data[0]);
            if (data[0] == 2) {
                writing.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        call("startPlayback", null);
        play(1);
        waitFor(() -> progress().get("writeCount").equals(1));
        play(2);
        play(3);
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        // Interrupt zeroes written and writeCount at once and discards the queued buffer 3. The
        // blocked write of 2 still finishes after release, so 2 is recorded but 3 never is.
        assertEquals(true, call("interruptPlayback", null));
        assertEquals(0L, progress().get("written"));
        assertEquals(0, progress().get("writeCount"));
        release.countDown();
        play(4);
        // Buffer 4, sent after the interrupt, is written normally.
        waitFor(() -> writtenFirstBytes.contains((byte) 4));
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 4), writtenFirstBytes);
    }

    @Test
    public void stopReleasesTheTrackAndLaterPcmIsDropped() throws InterruptedException {
        call("startPlayback", null);
        play(1);
        waitFor(() -> !writtenTracks.isEmpty());
        assertEquals(true, call("stopPlayback", null));
        // stopPlayback releases the track, so the track that took buffer 1 reads as uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, writtenTracks.get(0).getState());
        // With no track, buffer 5 is dropped; only the later startPlayback lets buffer 6 through.
        play(5);
        call("startPlayback", null);
        play(6);
        waitFor(() -> writtenFirstBytes.contains((byte) 6));
        assertEquals(List.of((byte) 1, (byte) 6), writtenFirstBytes);
    }

    @Test
    public void speakerAndDefaultRouteFollowTheOutputs() throws InterruptedException {
        plug(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        plug(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // Speaker and earpiece without a headset: no headset is reported and the speaker is
        // chosen.
        assertEquals(Map.of("hasHeadset", false, "shouldUseSpeaker", true), call("resolveDefaultRoute", null));
        call("startPlayback", null);
        // Turning the speaker on and off is mirrored on the AudioManager's speakerphone state.
        assertEquals(true, call("setSpeaker", Map.of("on", true)));
        assertTrue(audioManager.isSpeakerphoneOn());
        call("setSpeaker", Map.of("on", false));
        assertFalse(audioManager.isSpeakerphoneOn());
        // With no headset the earpiece is the target, and the track was rebuilt in voice mode.
        play(1);
        waitFor(() -> !writtenTracks.isEmpty());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, writtenTracks.get(0).getAudioAttributes().getUsage());

        // A wired headset flips the default: headset present and the speaker not used.
        plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals(Map.of("hasHeadset", true, "shouldUseSpeaker", false), call("resolveDefaultRoute", null));
    }

    @Test
    public void pluggingAndUnpluggingAHeadsetSendsRouteChanges() {
        // The earpiece is plugged before playback starts; routeEvents.get(0) being the headset
        // event shows it sent none.
        plug(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        call("startPlayback", null);
        AudioDeviceInfo headset = plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // routeLog records the state before the change: speaker off and the track in voice mode.
        assertEquals(Map.of("type", "route_changed", "hasHeadset", true, "speakerOn", false,
            "routeLog", "HEADSET_ADDED wasSp=false wasVoice=true"), routeEvents.get(0));

        // true notifies the device callbacks of the removal, and idling delivers the plugin's
        // reaction.
        shadowOf(audioManager).removeOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> removed = (Map<?, ?>) routeEvents.get(1);
        assertEquals(false, removed.get("hasHeadset"));
        // The route is applied before the event: the track is rebuilt for the earpiece.
        assertTrue(((String) removed.get("routeLog")).startsWith("REBUILD f=true"));
        // Two events in all, one when the headset was added and one when it was removed.
        assertEquals(2, routeEvents.size());
    }

    @Test
    public void aHeadsetTakesOverAForcedRouteInPlace() throws InterruptedException {
        playOnTheSpeaker();
        plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // wasSp=true wasVoice=false: the speaker was forced on and the track was not in voice mode
        // when the headset arrived.
        assertEquals(Map.of("type", "route_changed", "hasHeadset", true, "speakerOn", false,
            "routeLog", "HEADSET_ADDED wasSp=true wasVoice=false"), routeEvents.get(0));
        // Flushed and rerouted, not rebuilt: the counters restart and the same track plays on.
        assertEquals(0L, progress().get("written"));
        assertEquals(0L, progress().get("played"));
        play(2);
        waitFor(() -> writtenTracks.size() == 2);
        // Both writes reached the same AudioTrack instance, showing the track was not rebuilt.
        assertEquals(writtenTracks.get(0), writtenTracks.get(1));
    }

    @Test
    public void aHeadsetOnlySwitchesTheSpeakerOffAndRemovingOneOfTwoChangesNothing() {
        call("startPlayback", null);
        call("setSpeaker", Map.of("on", true));
        AudioDeviceInfo wired = plug(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        Map<?, ?> added = (Map<?, ?>) routeEvents.get(0);
        // The headset switches the forced speaker off, and the event reports speakerOn false.
        assertEquals(false, added.get("speakerOn"));
        assertTrue(((String) added.get("routeLog")).startsWith("f=true"));

        plug(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        shadowOf(audioManager).removeOutputDevice(wired, true);
        shadowOf(Looper.getMainLooper()).idle();
        // With a Bluetooth A2DP device still attached, removing the wired headset sends nothing,
        // so there is still only one event.
        assertEquals(1, routeEvents.size());
    }

    @Test
    public void routeIsDebouncedUntilTheTargetChanges() throws InterruptedException {
        playOnTheSpeaker();
        call("setSpeaker", Map.of("on", true));
        // Asking again for the speaker it already uses changes nothing: written stays at the 2
        // frames from playOnTheSpeaker.
        assertEquals(2L, progress().get("written"));
        // Leaving the speaker flushes what was buffered for it.
        call("setSpeaker", Map.of("on", false));
        assertEquals(0L, progress().get("written"));
    }

    @Test
    public void unknownMethodIsNotImplementedAndAFailingOneAnswersAecError() {
        // record is not a method the plugin answers, so the reply is notImplemented.
        assertTrue(DartSide.call(app, "voice_aec/method", "record", null).notImplemented);
        // A String where a boolean is expected makes the handler fail. The failure comes back as
        // AEC_ERROR with a message naming java.lang.String, and no success value is set.
        DartSide failed = DartSide.call(app, "voice_aec/method", "setSpeaker", Map.of("on", "yes"));
        assertEquals("AEC_ERROR", failed.errorCode);
        assertTrue(failed.errorMessage.contains("java.lang.String"));
        assertNull(failed.value);
    }
}
