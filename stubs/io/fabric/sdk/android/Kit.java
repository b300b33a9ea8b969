package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit (crash reporting SDK, not served by any registry): a service that Fabric.with starts. */
public abstract class Kit {
}
