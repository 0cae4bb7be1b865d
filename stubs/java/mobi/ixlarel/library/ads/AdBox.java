/*
 * Stand-in for the ads library's boxed ad, not rebuilt here: it leaves its placeholder empty.
 */
package mobi.ixlarel.library.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdBox {

    public AdBox(Context context, ViewGroup placeholder) {
    }
}
