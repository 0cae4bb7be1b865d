/*
 * Stand-in for the ads mediation library, not rebuilt here: initializing does nothing.
 */
package mobi.ixlarel.library.ads;

import android.content.Context;

public class Mediation {

    public static void init(Context context) {
    }
}
