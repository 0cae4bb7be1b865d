/*
 * Lists the articles from a news JSON argument in a vertical list, with an ad slot after each run
 * of articles, and opens an article's details when one is tapped. onCreate parses the articles and
 * inserts null entries as ad markers, while the adapter's view-type rule picks out the same
 * positions by index, so the two must stay in step. Scrolling tells the parent Categories fragment
 * whether a next entry remains. nextArticle() snap-scrolls the following entry to the top, and it
 * runs when an opened ArticleInfo calls onExit().
 */
package mobi.ixlarel.headlines.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.object.Article;
import mobi.ixlarel.library.ads.AdBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News extends Fragment
        implements ArticleInfo.ArticleInfoListener {

    /**
     * Ads sit at positions that are multiples of 5, apart from 0.
     */
    private final int AD_INTERVAL = 5;
    private static final String ARGS_JSON = "ARGS_JSON";

    RecyclerView _list;
    NewsAdapter _adapter;
    /**
     * Articles in display order with null at each ad position; NewsAdapter reads this same list.
     */
    List<Article> _articles = new ArrayList<>();
    LinearLayoutManager _layoutManager;

    /**
     * Built in onViewCreated and reused by every nextArticle() call.
     */
    RecyclerView.SmoothScroller _smoothScroller;

    public News() {
    }

    public static News newInstance(String jsonString) {
        Bundle args = new Bundle();
        args.putString(ARGS_JSON, jsonString);
        News news = new News();
        news.setArguments(args);
        return news;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Articles are read only when status is "ok"; otherwise the list stays empty. A
            // JSONException keeps the articles parsed before it.
            JSONObject object = new JSONObject(getArguments().getString(ARGS_JSON));
            String status = object.getString("status");

            if (status.equals("ok")) {
                JSONArray articleArray = object.getJSONArray("articles");

                for (int i = 0; i < articleArray.length(); i++) {
                    JSONObject articleInfo = articleArray.getJSONObject(i);
                    _articles.add(new Article(getContext(), articleInfo.toString()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starting at 1 keeps the first row an article. Each insert shifts later items and grows
        // size(), so ten articles become twelve entries with nulls at 5 and 10, while five or
        // fewer articles get no ad.
        for (int i = 1; i < _articles.size(); i++) {
            if (i % AD_INTERVAL == 0) {
                _articles.add(i,null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SNAP_TO_START makes the target item's top line up with the list's top instead of
        // scrolling just far enough to show it.
        _smoothScroller = new LinearSmoothScroller(getContext())
        {
            @Override
            protected int getVerticalSnapPreference()
            {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        _list = view.findViewById(R.id.list);
        _list.setHasFixedSize(true);

        _layoutManager = new LinearLayoutManager(getContext());
        _list.setLayoutManager(_layoutManager);
        _list.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                _layoutManager.getOrientation());
        _list.addItemDecoration(dividerItemDecoration);

        // Each scroll rechecks whether a next entry exists and updates the parent's button.
        _list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                showNextButtonWhenNeeded();
            }
        });

        _adapter = new NewsAdapter(getContext(), _articles);
        _list.setAdapter(_adapter);
    }

    @Override
    public void onExit() {
        nextArticle();
    }

    /**
     * Needs the parent fragment to be a Categories. The button shows while the first visible
     * position is before the last entry, so with 12 entries it shows up to position 10. Before
     * onViewCreated the layout manager is null and nothing happens.
     */
    public void showNextButtonWhenNeeded() {

        if (_layoutManager != null)
        {
            Categories fragment = (Categories) getParentFragment();
            fragment.setNextButton(_layoutManager.findFirstVisibleItemPosition() < _articles.size() - 1);
        }
    }

    /**
     * Targets the entry after the first visible one, which can be an ad slot; the scroller then
     * snaps it to the top.
     */
    public void nextArticle() {
        int position = _layoutManager.findFirstVisibleItemPosition() + 1;

        _smoothScroller.setTargetPosition(position);
        _layoutManager.startSmoothScroll(_smoothScroller);
    }

    class NewsAdapter extends RecyclerView.Adapter {

        Context _context;

        NewsAdapter(Context context, List<Article> articles)
        {
            _context = context;
            // The adapter has no list of its own, so this writes the fragment's _articles field,
            // which the fragment passes in anyway.
            _articles = articles;
        }

        class Holder extends RecyclerView.ViewHolder {

            TextView lblTitle;
            TextView lblDesc;
            TextView lblDate;
            ImageView img;

            Holder(View v) {
                super(v);
                lblTitle = v.findViewById(R.id.lblTitle);
                lblDesc = v.findViewById(R.id.lblDesc);
                lblDate = v.findViewById(R.id.lblDate);
                img = v.findViewById(R.id.img);
            }
        }

        class AdHolder extends RecyclerView.ViewHolder {
            AdBox adBox;
            boolean isLoaded;

            AdHolder(View v) {
                super(v);
                adBox = new AdBox(_context, (ViewGroup) v.findViewById(R.id.ad_placeholder));
                isLoaded = false;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 marks an ad slot; every other type builds a news card.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycleview_ad_placeholder, parent, false);
                return new AdHolder(view);
            }

            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.news_card, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // This is null at ad positions; it is used only in the article branch.
            final Article article = _articles.get(position);

            if (holder.getItemViewType() != 0) {
                Holder itemHolder = (Holder) holder;

                itemHolder.lblTitle.setText(article.getTitle());

                // An empty description hides its label, and a reused holder shows the label again.
                if (article.getDesc().isEmpty()) {
                    itemHolder.lblDesc.setVisibility(View.GONE);
                } else {
                    itemHolder.lblDesc.setText(article.getDesc());
                    itemHolder.lblDesc.setVisibility(View.VISIBLE);
                }

                // The elapsed time is shown after a marker character.
                itemHolder.lblDate.setText("\u25CF " + article.getElapsed() );

                article.loadImage(itemHolder.img);

                // Even positions replay the zoom animation on each bind.
                if (position % 2 == 0)
                {
                    Animation animZoomy = AnimationUtils.loadAnimation(_context,R.anim.news_image_zoomy);
                    itemHolder.img.startAnimation(animZoomy);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // ArticleInfo is added over the activity's container rather than replacing
                        // it, with this fragment as its listener so onExit() can advance the list;
                        // the back stack entry lets Back close it.
                        ArticleInfo articleInfo = ArticleInfo.newInstance(article.getJsonString(),News.this);
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(  R.anim.fragment_anim_in, R.anim.fragment_anim_out, R.anim.fragment_anim_in, R.anim.fragment_anim_out  )
                                .add(R.id.fragment_container, articleInfo)
                                .addToBackStack(articleInfo.getClass().getSimpleName())
                                .commit();
                    }
                });

                if (position == _articles.size() - 1)
                {
                    // Give the last item the full list height so it can scroll to the top
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            getView().getMeasuredHeight());

                    holder.itemView.setLayoutParams(params);
                }
                else
                {
                    // A reused holder may still have the last item's size, so the card's own is set back.
                    holder.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } else {
                // Only marks the holder loaded; later binds of the same holder skip this branch.
                AdHolder ad = (AdHolder) holder;
                if (!ad.isLoaded) {
                    ad.isLoaded = true;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is forced to 1 so the first row is an article; elsewhere the remainder is
            // used, so 5, 10 and 15 give 0 (ad) and all others give 1 to 4. Types 1 to 4 build the
            // same card, but RecyclerView reuses holders only within one type.
            return (position == 0) ? 1 : position % AD_INTERVAL;
        }

        @Override
        public int getItemCount() {
            return _articles.size();
        }
    }
}
