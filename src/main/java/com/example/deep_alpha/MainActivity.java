package com.example.deep_alpha;

import io.flutter.embedding.android.FlutterActivity;

/**
 * All behaviour comes from FlutterActivity; this class only declares the activity.
 */
public final class MainActivity extends FlutterActivity {}
