package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics' NDK kit (native crash reporting, not served by any registry): a kit that Fabric.with takes; it reports nothing. */
public class CrashlyticsNdk extends Kit {
}
