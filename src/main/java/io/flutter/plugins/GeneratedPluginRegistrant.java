/*
 * Adds VoiceAecPlugin and then WakelockPlugin to the engine's registry, which calls each plugin's
 * onAttachedToEngine as it is added.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import voice.aec.VoiceAecPlugin;
import voice.aec.WakelockPlugin;

/**
 * Registers the app's plugins with the engine; the activity looks this class up by name.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new VoiceAecPlugin());
        flutterEngine.getPlugins().add(new WakelockPlugin());
    }
}
