// Stand-in for the Fabric SDK, which no registry serves with these calls: it logs the kits that
// the app starts through android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
	private Fabric() {
	}

	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i("Fabric", "kit started: " + kit.getClass().getName());
		}
	}
}
