/*
 * Sets up the application process before any activity starts: it initializes both ad SDKs, then
 * the mediation layer, then the shared Data store. It reports billing as disabled.
 */
package mobi.ixlarel.headlines;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import mobi.ixlarel.headlines.object.Data;
import mobi.ixlarel.library.ads.Mediation;
import mobi.ixlarel.library.core.component.BaseApp;

public class App extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        MobileAds.initialize(this);
        Mediation.init(this);
        Data.init(this);
    }

    @Override
    public boolean isBillingEnabled() {
        return false;
    }
}
