/*
 * Counts app starts in the default shared preferences and shows an alert asking for a rating from
 * the fifth counted start on. startWhenNeeded first reads the answered flag, and once that flag is
 * set it counts nothing and shows nothing. Otherwise it increments and stores the count before
 * comparing. Both buttons set the same flag, and the positive one also opens the store page
 * through Utils.openPlayStorePage. Closing the alert without a button leaves the flag unset, so
 * the next call shows it again.
 */
package mobi.ixlarel.library.core.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import mobi.ixlarel.library.core.R;

/**
 * Asks for a rating once the app has been started LAUNCHES_BEFORE_ASKING times; an answer either
 * way stops the asking.
 */
public class RatingDialog {

    static final int LAUNCHES_BEFORE_ASKING = 5;
    static final String PREF_KEY_LAUNCHES = "PREF_KEY_RATING_LAUNCHES";
    static final String PREF_KEY_ANSWERED = "PREF_KEY_RATING_ANSWERED";

    public static void startWhenNeeded(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(PREF_KEY_ANSWERED, false)) {
            return;
        }
        // The stored count starts at 0, so the first call stores 1. With LAUNCHES_BEFORE_ASKING at
        // 5, calls one to four return below, and the fifth and every later unanswered call show
        // the dialog.
        int launches = prefs.getInt(PREF_KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(PREF_KEY_LAUNCHES, launches).apply();
        if (launches < LAUNCHES_BEFORE_ASKING) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before leaving for the store, so any later call
                        // returns at once.
                        prefs.edit().putBoolean(PREF_KEY_ANSWERED, true).apply();
                        Utils.openPlayStorePage(activity);
                    }
                })
                .setNegativeButton(R.string.rating_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_KEY_ANSWERED, true).apply();
                    }
                })
                .show();
    }
}
