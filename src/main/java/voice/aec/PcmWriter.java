/*
 * Writes one chunk of PCM bytes to an AudioTrack for VoiceAecPlugin, unless the plugin's
 * playGeneration has changed since the task was made, in which case the chunk is dropped. It
 * starts the track if needed. After a successful write it updates framesWritten, writeCount and
 * lastWriteMs, the counters AudioDeviceListener resets when it restarts playback.
 */
package voice.aec;

import android.media.AudioTrack;
import android.util.Log;

public final class PcmWriter implements Runnable {
    public final int generation;
    public final VoiceAecPlugin engine;
    public final AudioTrack track;
    public final byte[] data;

    public PcmWriter(int generation, VoiceAecPlugin voiceAecPlugin, AudioTrack audioTrack, byte[] data) {
        this.generation = generation;
        this.engine = voiceAecPlugin;
        this.track = audioTrack;
        this.data = data;
    }

    @Override
    public final void run() {
        // A generation mismatch means playback was restarted after this chunk was queued, so
        // writing it would mix audio from before the restart into the new stream.
        if (this.generation == this.engine.playGeneration) {
            // If one play() attempt cannot start the track, the chunk is discarded.
            if (this.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    this.track.play();
                } catch (Exception e) {
                }
                if (this.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                    return;
                }
            }
            try {
                int written = this.track.write(this.data, 0, this.data.length);
                // A zero or negative return (an error code) leaves the counters unchanged.
                if (written > 0) {
                    // Bytes become frames by halving, counting 2 bytes per frame: a 4096-byte
                    // write adds 2048 frames.
                    this.engine.framesWritten += written / 2L;
                    this.engine.writeCount++;
                    this.engine.lastWriteMs = System.currentTimeMillis();
                }
            } catch (Exception e) {
                Log.w("VoiceAecPlugin", "playPcm write failed: " + e.getMessage());
            }
        }
    }
}
