// Stand-in for Fabric (crash reporting, no service here): with logs each kit, so the log tells
// whether crash reporting is on ("Crashlytics: CrashlyticsCore (crash reporting enabled)").
// Nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Each call makes a new instance, unlike Fabric, which keeps and returns one.
        Fabric fabric = new Fabric(Arrays.asList(kits));
        for (Kit kit : fabric.kits) {
            Log.i(TAG, "with " + kit);
        }
        return fabric;
    }
}
