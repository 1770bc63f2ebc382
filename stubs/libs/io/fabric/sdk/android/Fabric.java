/* Stand-in for Fabric: starting kits does nothing, as no crash-report service exists here. */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
