/*
 * Runs one of three jobs chosen by kind, with target and payload cast to that job's types. Kind 0
 * is the capture loop: it reads PCM from an AudioRecord in 4096-byte blocks while the plugin's
 * recording flag stays set, and for each successful read it posts a kind 1 task to the main
 * handler. Kind 1 hands that chunk to the Flutter event sink. Any other kind passes a Typeface to
 * a font callback.
 */
package voice.aec;

import android.graphics.Typeface;
import android.media.AudioRecord;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import io.flutter.plugin.common.EventChannel;

import java.util.Arrays;

public final class VoiceTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public VoiceTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VoiceAecPlugin engine = (VoiceAecPlugin) this.target;
                AudioRecord audioRecord = (AudioRecord) this.payload;
                byte[] buffer = new byte[4096];
                // The loop ends only when recording is cleared elsewhere; a read that returns 0 or
                // an error code is stored in lastReadRet and the loop tries again.
                while (engine.recording) {
                    int read = audioRecord.read(buffer, 0, 4096);
                    engine.lastReadRet = read;
                    if (read > 0) {
                        engine.framesRead++;
                        EventChannel.EventSink eventSink = engine.eventSink;
                        if (eventSink != null) {
                            // The block is copied to its read length, e.g. 1200 of 4096 bytes,
                            // because the buffer is reused by the next read while the chunk waits
                            // for the main thread.
                            byte[] chunk = Arrays.copyOf(buffer, read);
                            engine.mainHandler.post(new VoiceTask(1, eventSink, chunk));
                        }
                    }
                }
                return;
            case 1:
                EventChannel.EventSink sink = (EventChannel.EventSink) this.target;
                byte[] pcm = (byte[]) this.payload;
                try {
                    sink.success(pcm);
                } catch (Exception e) {
                    Log.w("VoiceAecPlugin", "eventSink success failed: " + e.getMessage());
                }
                return;
            default:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.payload);
                return;
        }
    }
}
