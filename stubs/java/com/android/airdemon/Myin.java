/* Stand-in for the Myin ad SDK (an ad service, not rebuilt): it shows no ad. */
package com.android.airdemon;

import android.content.Context;

public final class Myin {
    public static void All(Context context) {
    }
}
