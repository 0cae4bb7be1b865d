/*
 * Shows one article in three tabbed pages (text, images and videos) and fills them with entity,
 * image and video JSON. onViewCreated builds the pages in that fixed order and links the tab strip
 * and pager both ways. It then reads "article_data" once for records whose "text" equals the
 * article title. Found records feed their stored JSON straight to the pages; with none, the
 * "article_text_entities" function runs first, and its result drives parallel "article_images" and
 * "article_videos" calls. The adapter swaps in restored page fragments so these late results reach
 * the pages on screen, and onDetach stops pending work and tells the listener.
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

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.object.Article;
import mobi.ixlarel.headlines.object.Data;
import mobi.ixlarel.library.core.fragment.BaseFragment;

public class ArticleInfo extends BaseFragment {

    public interface ArticleInfoListener {
        void onExit();
    }

    static final String ARGS_JSON = "ARGS_JSON";
    /**
     * Static, so each newInstance call replaces the listener for every instance; onDetach calls it
     * without a null check, so newInstance must have run before any instance detaches.
     */
    private static ArticleInfoListener _listener;

    Article _article;

    ViewPagerAdapter _pageAdapter;
    TabLayout _tabLayout;
    ViewPager _pager;
    List<Fragment> _featureFragments = new ArrayList<>();

    Content _contentPage;
    Images _imagePage;
    Videos _videoPage;

    public static ArticleInfo newInstance(String json, ArticleInfoListener listener) {
        _listener = listener;
        Bundle args = new Bundle();
        args.putString(ARGS_JSON, json);
        ArticleInfo fragment = new ArticleInfo();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The article is rebuilt from the JSON kept in the fragment arguments, which the framework
        // preserves when it re-creates the fragment.
        _article = new Article(getContext(), getArguments().getString(ARGS_JSON));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared so a re-created view does not add a second set; the order content, images,
        // videos must match the tab order and the index casts in instantiateItem.
        _featureFragments.clear();
        _contentPage = Content.newInstance(_article.getJsonString());
        _imagePage = Images.newInstance(_article.getJsonString());
        _videoPage = new Videos();
        _featureFragments.add(_contentPage);
        _featureFragments.add(_imagePage);
        _featureFragments.add(_videoPage);

        _pageAdapter = new ViewPagerAdapter(getChildFragmentManager());

        _tabLayout = view.findViewById(R.id.tab_layout);
        _tabLayout.addTab(_tabLayout.newTab().setIcon(R.drawable.tab_text));
        _tabLayout.addTab(_tabLayout.newTab().setIcon(R.drawable.tab_image));
        _tabLayout.addTab(_tabLayout.newTab().setIcon(R.drawable.tab_video));
        _pager = view.findViewById(R.id.view_pager);
        _pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(_pager));

        // With the limit equal to the page count (3), all pages stay created, so results arriving
        // for an off-screen tab still have a page to load into.
        _pager.setOffscreenPageLimit(_featureFragments.size());
        _pager.setAdapter(_pageAdapter);

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("article_data");
        // A single read that matches the title exactly against each record's "text" child; no
        // listener stays attached afterwards.
        databaseReference.orderByChild("text").equalTo(_article.getTitle()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Each matching record passes whichever of its three JSON children exist to
                    // the pages; a missing child leaves that page as it is.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        if (data.child("entities_json").exists()) {
                            _contentPage.loadContent(data.child("entities_json").getValue().toString());
                        }

                        if (data.child("images_json").exists()) {
                            _imagePage.load(data.child("images_json").getValue().toString());
                        }

                        if (data.child("videos_json").exists()) {
                            _videoPage.load(data.child("videos_json").getValue().toString());
                        }
                    }
                } else {
                    // Payload for the entities function: the article title under "text" plus the
                    // current region.
                    Map<String, String> data = new HashMap<>();
                    data.put("text", _article.getTitle());
                    data.put("region", Data.get().getRegion());
                    FirebaseFunctions.getInstance().getHttpsCallable("article_text_entities").call(data).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                        @Override
                        public void onSuccess(HttpsCallableResult httpsCallableResult) {
                            // The result must be a list holding the entities JSON at index 0 and a
                            // node key at index 1; any other shape makes these casts throw.
                            ArrayList result = (ArrayList) httpsCallableResult.getData();
                            String entitiesJson = (String) result.get(0);
                            String nodeKey = (String) result.get(1);

                            _contentPage.loadContent(entitiesJson);

                            // get image result
                            data.put("text", entitiesJson);
                            // The same map is reused, so both later calls send the region, the
                            // entities JSON in place of the title under "text", and this node key.
                            data.put("nodekey", nodeKey);
                            // The image and video calls start together and may finish in either
                            // order; each success writes only its own page.
                            FirebaseFunctions.getInstance().getHttpsCallable("article_images").call(data).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                                @Override
                                public void onSuccess(HttpsCallableResult httpsCallableResult) {
                                    String imagesJson = httpsCallableResult.getData().toString();
                                    _imagePage.load(imagesJson);
                                }
                            });

                            // get video result
                            FirebaseFunctions.getInstance().getHttpsCallable("article_videos").call(data).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
                                @Override
                                public void onSuccess(HttpsCallableResult httpsCallableResult) {
                                    String videosJson = httpsCallableResult.getData().toString();
                                    _videoPage.load(videosJson);
                                }
                            });
                        }
                    });
                }
            }

            // A failed or denied read does nothing here, leaving the pages without entity, image
            // or video data.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Used only for positions with no restored fragment, in which case the page prebuilt
            // in onViewCreated is shown.
            return _featureFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rebuild the adapter shows the pages it restored, so the data goes to them in
            // place of the new ones.
            Fragment page = (Fragment) super.instantiateItem(container, position);
            _featureFragments.set(position, page);
            // These casts rely on the list order set in onViewCreated: index 0 is Content, 1 is
            // Images and 2 is Videos.
            _contentPage = (Content) _featureFragments.get(0);
            _imagePage = (Images) _featureFragments.get(1);
            _videoPage = (Videos) _featureFragments.get(2);
            return page;
        }

        @Override
        public int getCount() {
            return _featureFragments.size();
        }
    }

    @Override
    public void onDetach() {
        // Only the image and content pages are cancelled here, and then the static listener hears
        // of the exit.
        _imagePage.cancel();
        _contentPage.cancel();
        _listener.onExit();
        super.onDetach();
    }
}
