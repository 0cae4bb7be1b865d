/*
 * Shows one News page per category in a tabbed pager, built from a JSON object that maps each
 * category name to that page's data. onCreate flattens the object into a map. onViewCreated then
 * adds a tab and a News page for each entry in the same loop, and the adapter serves those pages.
 * A floating button asks the visible page for its next article, and scrolling asks that page
 * whether the button should show.
 */
package mobi.ixlarel.headlines.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.library.core.fragment.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Categories extends BaseFragment {

    private static final String ARGS_JSON = "ARGS_JSON";

    ViewPagerAdapter _pageAdapter;
    TabLayout _tabLayout;
    ViewPager _pager;
    FloatingActionButton _btnNext;

    /**
     * A HashMap, so tab order follows its iteration order rather than the JSON order; tabs and
     * pages are made in one loop, so they still line up.
     */
    HashMap<String, String> _categories = new HashMap<>();
    List<News> _newsFragments = new ArrayList<>();

    public static Categories newInstance(String json) {
        Bundle args = new Bundle();
        args.putString(ARGS_JSON, json);
        Categories fragment = new Categories();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject categories = new JSONObject(getArguments().getString(ARGS_JSON));
            Iterator<String> keys = categories.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is stored as text, so a nested object or array becomes its JSON
                // string, which is what News.newInstance receives.
                _categories.put(key, categories.get(key).toString());
            }
        } catch (JSONException e) {
            // Malformed JSON leaves the map empty, so no tabs are made and the next button is
            // hidden.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _pageAdapter = new ViewPagerAdapter(getChildFragmentManager());
        _tabLayout = view.findViewById(R.id.tab_layout);

        _pager = view.findViewById(R.id.view_pager);
        // A limit equal to the category count keeps every News page created while another one is
        // shown.
        _pager.setOffscreenPageLimit(_categories.size());
        _pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll frame for the page at position, the first page being
                // displayed, letting it decide on the next button.
                _newsFragments.get(position).showNextButtonWhenNeeded();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        _tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(_pager));

        // Cleared so a re-created view rebuilds the list instead of appending to it.
        _newsFragments.clear();
        for (String category : _categories.keySet()) {
            // getIdentifier returns 0 when no such drawable exists: category "sports" gets the
            // icon "tab_sports" if the app has one, else a tab labelled "sports".
            int drawableId = getResources().getIdentifier("tab_" + category, "drawable", getContext().getPackageName());
            TabLayout.Tab tab = drawableId > 0 ? _tabLayout.newTab().setIcon(drawableId) : _tabLayout.newTab().setText(category);
            _tabLayout.addTab(tab);

            News news = News.newInstance(_categories.get(category));
            _newsFragments.add(news);
        }

        _pager.setAdapter(_pageAdapter);

        _btnNext = view.findViewById(R.id.btnNext);
        // With no category there is no page for the button to scroll.
        setNextButton(!_newsFragments.isEmpty());
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pager index maps straight into the list because tabs, pages and list all
                // share the loop's order.
                _newsFragments.get(_pager.getCurrentItem()).nextArticle();
            }
        });
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return _newsFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rebuild the adapter shows the pages it restored, so the list takes them in
            // place of the new ones.
            News news = (News) super.instantiateItem(container, position);
            // This keeps the next button and the scroll callback pointed at the page actually on
            // screen.
            _newsFragments.set(position, news);
            return news;
        }

        @Override
        public int getCount() {
            return _newsFragments.size();
        }
    }

    public void setNextButton(boolean display) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        _btnNext.setVisibility(display ? View.VISIBLE : View.GONE);
    }
}
