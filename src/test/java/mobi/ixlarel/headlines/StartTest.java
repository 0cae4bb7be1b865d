/*
 * Checks the first screen after a launcher start with one sports feed written for the us region.
 * The drawer must show the region and topic titles, the pager must have a single sports tab, and
 * the first card must show the trimmed title and a date label.
 */
package mobi.ixlarel.headlines;

import static mobi.ixlarel.headlines.TestSupport.feed;
import static mobi.ixlarel.headlines.TestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensRegionCategoriesWithCards() throws Exception {
        Map<String, String> categories = new HashMap<>();
        // Two articles are written, but only the first card is inspected.
        categories.put("sports", feed("http://127.0.0.1:9", "Home team wins - Sports Now", "Second"));
        put("news_test/us", categories);

        MainActivity main = TestSupport.start();

        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        assertEquals("United States", menu.findItem(R.id.menu_news).getTitle());
        assertEquals("Topic", menu.findItem(R.id.menu_topic).getTitle());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("sports", tabs.getTabAt(0).getText());
        ViewPager pager = main.findViewById(R.id.view_pager);
        RecyclerView list = pager.getChildAt(0).findViewById(R.id.list);
        TextView title = list.getChildAt(0).findViewById(R.id.lblTitle);
        // The feed title ends in a dash and a source name, and the card keeps only the part before
        // the dash, trailing space included.
        assertEquals("Home team wins ", title.getText().toString());
        // Only the leading dot and space of the date label are checked, so the rest of the
        // formatted date is left unchecked.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.lblDate)).getText().toString().startsWith("\u25CF "));
    }
}
