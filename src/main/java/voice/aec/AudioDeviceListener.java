/*
 * Reacts to audio devices being plugged in or removed while the plugin has an AudioTrack, moving
 * playback between speaker and headset and reporting each change through postRouteEvent. On
 * insertion it either rebuilds the track (voice mode) or restarts the current one with no
 * preferred device, and clears speakerOn. On removal it re-applies a route unless the speaker is
 * already on. Both callbacks act on the first headset-type device in the array and ignore the
 * rest, and they read and write the engine's routing fields directly, so that state is shared with
 * VoiceAecPlugin.
 */
package voice.aec;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.util.Log;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final VoiceAecPlugin engine;

    public AudioDeviceListener(VoiceAecPlugin voiceAecPlugin) {
        this.engine = voiceAecPlugin;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
        if (this.engine.audioTrack != null && devices != null) {
            int length = devices.length;
            int index = 0;
            while (index < length) {
                if (!this.engine.isHeadsetType(devices[index].getType())) {
                    index++;
                } else if (this.engine.findHeadsetDevice() == null) {
                    return;
                } else {
                    // Re-routing is needed only in voice mode or when routeType is not -1; -1 is
                    // what the restart branch writes back after handing output to the default
                    // device.
                    if (this.engine.voiceMode || this.engine.routeType != -1) {
                        // The old values are saved before speakerOn is cleared so the status
                        // reports the state before the change, e.g. "HEADSET_ADDED wasSp=true
                        // wasVoice=false".
                        boolean wasSpeakerOn = this.engine.speakerOn;
                        boolean wasVoiceMode = this.engine.voiceMode;
                        this.engine.speakerOn = false;
                        AudioTrack audioTrack = this.engine.audioTrack;
                        if (audioTrack != null) {
                            if (wasVoiceMode) {
                                // In voice mode the track is rebuilt through rebuildTrack; this
                                // branch does not set voiceMode or routeType itself.
                                this.engine.rebuildTrack(null, false);
                            } else {
                                // Raising playGeneration makes PcmWriter tasks queued before this
                                // point drop their chunks instead of writing into the flushed
                                // track.
                                this.engine.playGeneration++;
                                // Each step is tried on its own, so a failing pause or flush does
                                // not stop the rest of the restart.
                                try {
                                    audioTrack.pause();
                                } catch (Exception e) {
                                }
                                try {
                                    audioTrack.flush();
                                } catch (Exception e) {
                                }
                                // The write counters restart at zero because the flush discarded
                                // everything written before.
                                this.engine.framesWritten = 0;
                                this.engine.writeCount = 0;
                                this.engine.lastWriteMs = 0;
                                try {
                                    audioTrack.setPreferredDevice(null);
                                } catch (Exception e) {
                                }
                                try {
                                    audioTrack.play();
                                } catch (Exception e) {
                                }
                                this.engine.routeType = -1;
                                this.engine.voiceMode = false;
                            }
                        }
                        this.engine.routeStatus = "HEADSET_ADDED wasSp=" + wasSpeakerOn + " wasVoice=" + wasVoiceMode;
                        Log.i("VoiceAecPlugin", "onAudioDevicesAdded " + this.engine.routeStatus);
                        this.engine.postRouteEvent(true);
                        return;
                    } else if (this.engine.speakerOn) {
                        this.engine.speakerOn = false;
                        this.engine.postRouteEvent(true);
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
        if (this.engine.audioTrack != null && devices != null) {
            int length = devices.length;
            for (int index = 0; index < length; index++) {
                if (this.engine.isHeadsetType(devices[index].getType())) {
                    // If a headset is still connected, the current route is kept and no event is
                    // posted.
                    if (this.engine.findHeadsetDevice() != null) {
                        return;
                    }
                    // With the speaker already on, only the event is posted; otherwise applyRoute
                    // changes the output before the event goes out.
                    if (this.engine.speakerOn) {
                        this.engine.postRouteEvent(false);
                        return;
                    } else {
                        this.engine.applyRoute(true, false, false);
                        this.engine.postRouteEvent(false);
                        return;
                    }
                }
            }
        }
    }
}
