/*
 * Main drawer screen for browsing news. On creation it shows news categories for the stored region
 * and titles the drawer entries with that region's country name and the word "topic" in the chosen
 * topic language. Drawer selections open Selector dialogs, refresh topic data, or open external
 * pages. The Selector callback writes the choice back to Data and reloads the shown fragment. Back
 * presses pop fragments first, then toggle or close via the drawer.
 */
package mobi.ixlarel.headlines;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import mobi.ixlarel.headlines.fragment.Categories;
import mobi.ixlarel.headlines.fragment.Selector;
import mobi.ixlarel.headlines.object.Data;
import mobi.ixlarel.library.core.activity.DrawerActivity;
import mobi.ixlarel.library.core.util.RatingDialog;
import mobi.ixlarel.library.core.util.Utils;

import org.json.JSONObject;

public class MainActivity extends DrawerActivity implements Selector.SelectorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        String region = Data.get().getRegion();
        // "hk" uses its own string resource. Other codes are shown as a country name in the device
        // language, e.g. "us" becomes "United States" under an English locale.
        _navigationView.getMenu().findItem(R.id.menu_news).setTitle(region.equals("hk") ? getString(R.string.region_hk) : new Locale("", region).getDisplayCountry());
        _navigationView.getMenu().findItem(R.id.menu_topic).setTitle(getTopicText(Data.get().getTopicLanguage()));
        openFragment(Categories.newInstance(Data.get().getData(Data.ROOT_NEWS, region)));

        RatingDialog.startWhenNeeded(this);
    }

    @Override
    public boolean onItemSelected(MenuItem item) {
        super.onItemSelected(item);

        if (item.getItemId() == R.id.menu_news) {
            Selector.newInstance(Selector.Nodes.regions).show(getSupportFragmentManager(), Selector.class.getSimpleName());
        } else if (item.getItemId() == R.id.menu_topic) {
            // Topics are refreshed each time the entry is chosen. An empty JSON result, with no
            // keys, shows a message instead of opening an empty fragment.
            Data.get().refresh(Data.ROOT_TOPIC, Data.get().getTopicLanguage(), new Data.DataListener() {
                @Override
                public void onFinish(JSONObject result) {
                    if (result.length() > 0)
                        openFragment(Categories.newInstance(result.toString()), true);
                    else
                        Snackbar.make(findViewById(android.R.id.content), R.string.message_no_topic, Snackbar.LENGTH_LONG).show();
                }
            });
        } else if (item.getItemId() == R.id.menu_rating) {
            Utils.openPlayStorePage(this);
        } else if (item.getItemId() == R.id.menu_like_us) {
            final String PAGE_ID = "000000000000000";
            // Tries the installed app's deep link first. If no activity handles it, startActivity
            // throws and the catch opens the mobile web page for the same page id.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + PAGE_ID));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/pages/x/" + PAGE_ID));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        // Reports every item as handled, including ones no branch matches.
        return true;
    }

    public void menuTopicSearchClick(View v) {
        Selector.newInstance(Selector.Nodes.languages).show(getSupportFragmentManager(), Selector.class.getSimpleName());
    }

    @Override
    public void onSelectionChanged(Selector.Nodes node, String key, String name) {
        if (node == Selector.Nodes.regions) {
            _navigationView.getMenu().findItem(R.id.menu_news).setTitle(name);
            Data.get().setRegion(key);
            // The back stack is cleared before opening the new region, so back cannot return to
            // the previous region's fragments.
            clearBackStack();
            openFragment(Categories.newInstance(Data.get().getData(Data.ROOT_NEWS, key)));
        } else if (node == Selector.Nodes.languages) {
            // The language is stored before doMenuClick. If that click reaches the topic branch of
            // onItemSelected, it reads the new language when refreshing.
            Data.get().setTopicLanguage(key);
            _navigationView.getMenu().findItem(R.id.menu_topic).setTitle(getTopicText(key));
            doMenuClick(R.id.menu_topic);
            closeDrawer();
        }
    }

    @Override
    public void onBackPressed() {
        // More than one entry means a nested fragment is shown, so back pops it. With only the
        // root left, the first back opens the drawer and a second back, with the drawer open,
        // finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            if (_drawer.isDrawerOpen(Gravity.START)) _drawer.closeDrawers();
            super.onBackPressed();
        } else if (_drawer.isDrawerOpen(Gravity.START)) {
            finish();
        } else {
            _drawer.openDrawer(Gravity.START);
        }
    }

    private String getTopicText(String topicLanguage) {
        // Copies the configuration and swaps only its locale. The topic word is then read in the
        // topic language, independent of the device language, e.g. "fr" gives the French string if
        // such a resource exists.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(new Locale(topicLanguage));
        Context context = createConfigurationContext(configuration);
        return context.getResources().getString(R.string.topic);
    }

}
