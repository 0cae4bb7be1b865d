package mobi.ixlarel.headlines;

import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Starts the app from its launcher activity with the data
 * file of the database stand-in (stubs/data.json unless -Dfirebase.database.file says otherwise)
 * and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void run() throws Exception {
        MainActivity main = TestSupport.start();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu();
        System.out.println("Drawer: " + menu.findItem(R.id.menu_news).getTitle() + " | " + menu.findItem(R.id.menu_topic).getTitle());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.list);
            for (int j = 0; j < list.getChildCount(); j++) {
                TextView title = list.getChildAt(j).findViewById(R.id.lblTitle);
                TextView date = list.getChildAt(j).findViewById(R.id.lblDate);
                System.out.println("  " + (title == null ? "(ad)" : title.getText() + "  " + date.getText()));
            }
        }
    }
}
