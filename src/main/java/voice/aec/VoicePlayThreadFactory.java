/*
 * Gives every thread it creates the name "voice-aec-play" and does no other setup.
 */
package voice.aec;

import java.util.concurrent.ThreadFactory;

public final class VoicePlayThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "voice-aec-play");
    }
}
