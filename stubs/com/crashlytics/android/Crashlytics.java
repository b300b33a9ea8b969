package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics (crash reporting kit, not served by any registry): a kit that Fabric.with takes; it reports nothing. */
public class Crashlytics extends Kit {
}
