package com.example.deep_alpha;

import g0.d_2;

/**
 * All behaviour comes from d_2; this class only declares the activity.
 */
public final class MainActivity extends d_2 {}
