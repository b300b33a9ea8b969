package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric (the crash reporting SDK's entry, not served by any registry): with() keeps the kits it
 * is given and sends nothing; the reporting service behind it is not rebuilt.
 */
public class Fabric {

	private static Fabric singleton;
	private final List<Kit> kits;

	private Fabric(List<Kit> kits) {
		this.kits = kits;
	}

	public static Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
		}
		return singleton;
	}
}
