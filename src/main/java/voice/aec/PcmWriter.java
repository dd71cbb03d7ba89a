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
        // A generation bump since this chunk was queued means the track was flushed or rerouted,
        // so stale audio is dropped.
        if (this.generation == this.engine.playGeneration) {
            AudioTrack audioTrack = this.track;
            // 3 is AudioTrack.PLAYSTATE_PLAYING; if one play() attempt cannot start the track, the
            // chunk is discarded.
            if (audioTrack.getPlayState() != 3) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                }
                if (audioTrack.getPlayState() != 3) {
                    return;
                }
            }
            try {
                int write = audioTrack.write(this.data, 0, this.data.length);
                if (write > 0) {
                    VoiceAecPlugin voiceAecPlugin = this.engine;
                    // Counts two bytes per frame, so a 4096-byte write adds 2048. Zero or negative
                    // error returns leave the counters untouched.
                    voiceAecPlugin.framesWritten += write / 2L;
                    voiceAecPlugin.writeCount++;
                    voiceAecPlugin.lastWriteMs = System.currentTimeMillis();
                }
            } catch (Exception e) {
                Log.w("VoiceAecPlugin", "playPcm write failed: " + e.getMessage());
            }
        }
    }
}
