package mobi.ixlarel.library.core.component;

import android.app.Application;

/**
 * Application base of the apps built on this library.
 */
public abstract class BaseApp extends Application {

    public abstract boolean isBillingEnabled();
}
