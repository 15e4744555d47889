// Stand-in for Fabric's SDK entry point: with() takes the kits (Crashlytics) and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        // Starts no kits, unlike Fabric's with.
        return new Fabric();
    }
}
