// The project's own stand-in for Fabric (io.fabric.sdk.android.Fabric), written from its caller
// (ICalbeniaForAndroidActivity): it starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * This stub ignores the kits and starts none of them, whereas Fabric.with starts them.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
