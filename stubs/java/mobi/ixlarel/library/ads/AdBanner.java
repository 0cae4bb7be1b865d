/*
 * Stand-in for the ads library's banner, not rebuilt here: it leaves its placeholder empty.
 */
package mobi.ixlarel.library.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdBanner {

    public AdBanner(Context context, ViewGroup placeholder) {
    }
}
