/*
 * Drives the main screen under Robolectric after a full launcher start through TestSupport.start,
 * with news feeds written into the Firebase database through TestSupport.put before each start.
 * The tests cover the next-card button, choosing a region and a topic language through the
 * Selector dialog, the order of back-button steps, the rating prompt and the links opened from the
 * drawer. Helpers find views by id or by their shown text. Data and drawer movement arrive
 * asynchronously, so the waiting helpers run the main looper until a condition holds.
 */
package mobi.ixlarel.headlines;

import static mobi.ixlarel.headlines.TestSupport.feed;
import static mobi.ixlarel.headlines.TestSupport.put;
import static mobi.ixlarel.headlines.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import mobi.ixlarel.headlines.fragment.Selector;
import mobi.ixlarel.headlines.object.Data;
import mobi.ixlarel.library.core.util.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Base of the article and image links in the feeds; unlike ArticleTest, no server is started
     * for it here.
     */
    private static final String BASE = "http://127.0.0.1:9";

    private static MainActivity startWith(String region, String category, String... titles) throws Exception {
        // Writes a one-category feed under news_test/<region> before the app starts, so the first
        // screen can already find it.
        put("news_test/" + region, Collections.singletonMap(category, feed(BASE, titles)));
        return TestSupport.start();
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
    }

    private static RecyclerView shownList(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Takes the pager child at the current item index and returns that page's list.
        return pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.list);
    }

    private static DialogFragment selector(MainActivity main) {
        // Finds the selector dialog by its fragment tag. Null means it was never shown or has been
        // dismissed, which the tests wait for after a choice.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Selector");
    }

    /** The selector's item showing this text. */
    private static View item(MainActivity main, String text) {
        // Rows are built through TestSupport.row instead of being read from the laid-out children,
        // so items scrolled off screen are found too. Each row is expected to be a TextView
        // itself.
        RecyclerView list = selector(main).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = TestSupport.row(list, i);
            if (((TextView) row).getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Runs the main looper and draws the screen, which moves the drawer, until the condition holds. */
    private static void settle(MainActivity main, java.util.function.BooleanSupplier condition) throws Exception {
        // A 10x10 bitmap canvas is enough to run draw, and each draw advances the drawer's slide
        // between looper runs.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            main.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth first for a TextView whose text matches exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void resolvable(Intent intent) {
        // Registers a resolver entry for this intent in the shadow package manager. With activity
        // checking turned on, starting this intent then succeeds, while unregistered intents throw
        // ActivityNotFoundException.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void nextButtonScrollsToTheNextCardAndHidesOnTheLast() throws Exception {
        MainActivity main = startWith("us", "world", "One", "Two", "Three");
        View next = main.findViewById(R.id.btnNext);
        LinearLayoutManager layout = (LinearLayoutManager) shownList(main).getLayoutManager();

        next.performClick();
        // Each click scrolls one card. Waiting for first visible position 1 confirms the scroll
        // before the button state is read.
        waitFor(() -> layout.findFirstVisibleItemPosition() == 1);
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        waitFor(() -> layout.findFirstVisibleItemPosition() == 2);
        // At position 2, the last of the three cards, the button is gone.
        assertEquals(View.GONE, next.getVisibility());

        // The last card's full height leaves a holder that another card reuses.
        RecyclerView list = shownList(main);
        RecyclerView.ViewHolder card = list.getAdapter().createViewHolder(list, 1);
        list.getAdapter().bindViewHolder(card, 2);
        // Position 2 is the last card. Binding position 1 afterwards on the same holder must reset
        // the height to WRAP_CONTENT.
        list.getAdapter().bindViewHolder(card, 1);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.itemView.getLayoutParams().height);
    }

    @Test
    public void nextButtonScrollsRebuiltPagesAndHidesWithoutCategories() throws Exception {
        MainActivity main = startWith("us", "world", "One", "Two");
        // Opening another fragment and coming back rebuilds the pages, and the button must then
        // drive the new list.
        main.openFragment(new androidx.fragment.app.Fragment());
        TestSupport.idle();
        main.onBackPressed();
        TestSupport.idle();
        // The layout manager is taken after going back, from the list shown at that point.
        LinearLayoutManager layout = (LinearLayoutManager) shownList(main).getLayoutManager();
        main.findViewById(R.id.btnNext).performClick();
        waitFor(() -> layout.findFirstVisibleItemPosition() == 1);

        // No feed is written for jp in this test, so choosing it leaves no categories and the
        // button must hide.
        main.onSelectionChanged(Selector.Nodes.regions, "jp", "Japan");
        TestSupport.idle();
        assertEquals(View.GONE, main.findViewById(R.id.btnNext).getVisibility());
    }

    @Test
    public void choosingARegionShowsItsCategories() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        put("news_test/jp", Collections.singletonMap("tech", feed(BASE, "Robot")));
        // A second back-stack entry is opened first, so the region choice has to bring the stack
        // back to one entry.
        main.openFragment(new androidx.fragment.app.Fragment());
        TestSupport.idle();

        menu(main).performIdentifierAction(R.id.menu_news, 0);
        TestSupport.idle();
        assertNotNull(item(main, "Hong Kong"));
        item(main, "Japan").performClick();
        waitFor(() -> selector(main) == null);

        assertEquals("Japan", menu(main).findItem(R.id.menu_news).getTitle());
        assertEquals("jp", Data.get().getRegion());
        // One entry is the main content alone, because the first opened fragment is counted as an
        // entry.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("tech", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).getText());
    }

    @Test
    public void topicItemShowsTopicsOrSaysThereAreNone() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        put("topic/en", Collections.singletonMap("space", feed(BASE, "Probe")));

        menu(main).performIdentifierAction(R.id.menu_topic, 0);
        // The topic screen is a second back-stack entry on top of the news content.
        waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertEquals("space", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).getText());

        // No data is written under topic/xx, so the next tap shows the no-topic message instead,
        // and the stack stays at two entries.
        Data.get().setTopicLanguage("xx");
        menu(main).performIdentifierAction(R.id.menu_topic, 0);
        View content = main.findViewById(android.R.id.content);
        waitFor(() -> shows(content, main.getString(R.string.message_no_topic)));
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void topicSearchChoosesTheTopicLanguage() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        put("languages", Collections.singletonMap("ja", true));
        put("topic/ja", Collections.singletonMap("anime", feed(BASE, "Film")));
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        drawer.openDrawer(Gravity.START);
        // The topic action view sits in the drawer menu, so the drawer is opened and drawn until
        // it is fully open before the tap.
        settle(main, () -> drawer.isDrawerOpen(Gravity.START));

        menu(main).findItem(R.id.menu_topic).getActionView().performClick();
        // The selector fills its list asynchronously, so this waits for the dialog, then its view,
        // then the Japanese row. The conditions short-circuit, so item never runs on a missing
        // view.
        waitFor(() -> selector(main) != null && selector(main).getView() != null && item(main, "Japanese") != null);
        item(main, "Japanese").performClick();
        // The choice opens the topic tabs and closes the drawer, and drawing is needed for the
        // close to finish.
        settle(main, () -> main.getSupportFragmentManager().getBackStackEntryCount() == 2 && !drawer.isDrawerOpen(Gravity.START));

        assertEquals("ja", Data.get().getTopicLanguage());
        assertEquals("トピック", menu(main).findItem(R.id.menu_topic).getTitle());
        assertEquals("anime", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).getText());
        assertNull(selector(main));
    }

    @Test
    public void topicSearchWithoutLanguagesKeepsTheCurrentOne() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        // With the languages node removed, the tap is expected to show no selector and to keep the
        // language set just before it.
        put("languages", null);
        Data.get().setTopicLanguage("ko");

        menu(main).findItem(R.id.menu_topic).getActionView().performClick();
        // Two looper runs give the tap and any database reply time to arrive before the test
        // checks that no selector appeared.
        TestSupport.idle();
        TestSupport.idle();

        assertNull(selector(main));
        assertEquals("ko", Data.get().getTopicLanguage());
        assertEquals("토픽", menu(main).findItem(R.id.menu_topic).getTitle());
    }

    @Test
    public void backPopsThenOpensTheDrawerThenFinishes() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        main.openFragment(new androidx.fragment.app.Fragment());
        TestSupport.idle();

        // With two entries, back pops to one entry and leaves the drawer closed.
        main.onBackPressed();
        TestSupport.idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // With one entry left, back opens the drawer instead of finishing.
        main.onBackPressed();
        settle(main, () -> drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // With the drawer open and one entry left, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratingOpensTheStorePageOrItsWebPage() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        menu(main).performIdentifierAction(R.id.menu_rating, 0);
        // With activity checks off, the store-app intent is recorded as started even though
        // nothing resolves it.
        assertEquals(Uri.parse("market://details?id=mobi.ixlarel.headlines"), shadowOf(main).getNextStartedActivity().getData());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=mobi.ixlarel.headlines");
        resolvable(new Intent(Intent.ACTION_VIEW, web));
        // With checks on, only the web intent resolves, so openPlayStorePage catches the failure
        // of the store-app intent and starts the web one.
        shadowOf(main.getApplication()).checkActivities(true);
        menu(main).performIdentifierAction(R.id.menu_rating, 0);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void ratingIsAskedForOnTheFifthStartAndNotOnceAnswered() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        // The loop starts at 2 because the app start is expected to make the first call. Calls two
        // to four stay below the threshold of five.
        for (int i = 2; i < 5; i++) {
            RatingDialog.startWhenNeeded(main);
        }
        assertNull(ShadowDialog.getLatestDialog());

        // The fifth call shows the dialog, and pressing the negative button sets the answered
        // flag.
        RatingDialog.startWhenNeeded(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        ShadowDialog.reset();
        // After the reset, a further call must show nothing, because the answered flag makes
        // startWhenNeeded return at once.
        RatingDialog.startWhenNeeded(main);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void likeUsOpensThePageAppLinkOrItsWebPage() throws Exception {
        MainActivity main = startWith("us", "world", "One");
        menu(main).performIdentifierAction(R.id.menu_like_us, 0);
        // Without activity checks, the first intent tried, with the fb scheme, counts as started.
        assertEquals("fb", shadowOf(main).getNextStartedActivity().getData().getScheme());

        Uri web = Uri.parse("http://touch.facebook.com/pages/x/000000000000000");
        resolvable(new Intent(Intent.ACTION_VIEW, web));
        // With checks on and only the web page resolvable, the web intent is started instead.
        shadowOf(main.getApplication()).checkActivities(true);
        menu(main).performIdentifierAction(R.id.menu_like_us, 0);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getData());
    }
}
