/*
 * Shows a two-column grid of image links for one article, with a full-width ad slot at every ninth
 * position. Once the view exists, Boilerpipe extracts images from the article's page in the
 * background, while load() can add links from a separate search JSON that holds an items array.
 * Both paths write into the shared _imageLinks list, where the string "ad" marks an ad slot, and
 * insertAds() lays those slots out again after each change. The adapter binds positions straight
 * from that list, and the grid's span lookup gives full width to the same positions insertAds()
 * fills.
 */
package mobi.ixlarel.headlines.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.extractor.Boilerpipe;
import mobi.ixlarel.headlines.object.Article;
import mobi.ixlarel.library.ads.AdBanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Images extends Fragment {
    /**
     * Bundle key for the article JSON passed to newInstance().
     */
    static final String ARGS_JSON = "ARGS_JSON";
    /**
     * The span lookup and insertAds() both use this interval, so ad slots and full-width rows line
     * up at positions 0, 9, 18 and so on.
     */
    final int AD_INTERVAL = 9;

    Article _article;
    /**
     * Image URLs and "ad" markers in display order; each change to it is followed by
     * notifyDataSetChanged() so the adapter sees the new positions.
     */
    List<String> _imageLinks = new ArrayList<>();
    RecyclerView _list;
    ImageView _imgSearching;
    /**
     * Handle to the extraction task, kept so cancel() can stop it; it stays null until
     * onViewCreated runs.
     */
    AsyncTask _process;
    ImagesAdapter _adapter;
    GridLayoutManager _gridLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so instances should be built through
        // newInstance().
        _article = new Article(getContext(), getArguments().getString(ARGS_JSON));
    }

    /**
     * Puts the JSON in the arguments so the fragment can rebuild its Article in onCreate,
     * including after the system recreates it.
     */
    public static Images newInstance(String jsonString) {
        Bundle args = new Bundle();
        args.putString(ARGS_JSON, jsonString);
        Images images = new Images();
        images.setArguments(args);
        return images;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _list = view.findViewById(R.id.list);

        _gridLayoutManager = new GridLayoutManager(getContext(),2);
        _gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0, 9, 18 and so on span both columns so ad rows fill the width; every
                // other item takes one of the two columns.
                if (position % AD_INTERVAL == 0) {
                    return 2;
                }
                return 1;
            }
        });
        _list.setLayoutManager(_gridLayoutManager);
        // Spacing is added on every side of each cell; see SpacesItemDecoration for the resulting
        // gaps.
        _list.addItemDecoration(new SpacesItemDecoration(2));

        _imgSearching = view.findViewById(R.id.imgSearching);
        // Animated searching indicator, shown until load() hides it; the Boilerpipe path does not
        // hide it.
        Glide.with(this).asGif().load(R.drawable.searching).into(_imgSearching);

        _adapter = new ImagesAdapter(getContext());
        _list.setAdapter(_adapter);

        // Extraction runs against the article URL, and its result is merged into the same list
        // that load() fills.
        _process = Boilerpipe.getImages(_article.getUrl(), new Boilerpipe.ImagesListener() {
            @Override
            public void onReady(List<String> imageLinks) {
                // Extracted links go in front of any links already in the list, so the images
                // found on the page come first. Searched links they repeat give way, and ad slots
                // that load() has laid out already are laid out again.
                boolean adsInserted = _imageLinks.removeAll(Collections.singleton("ad"));
                _imageLinks.removeAll(imageLinks);
                _imageLinks.addAll(0, imageLinks);
                if (adsInserted) {
                    insertAds();
                }
                _adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds each item's link unless it is already in the list, so a link repeated in the result, or
     * one already extracted, appears once. On a JSONException the links read before the error stay
     * and ad slots are still laid out. It hides the searching indicator and notifies the adapter,
     * so it needs onViewCreated to have run first.
     */
    public void load(String jsonString) {
        // Ad slots from an earlier call are laid out again below.
        _imageLinks.removeAll(Collections.singleton("ad"));
        try {
            JSONObject object = new JSONObject(jsonString);
            JSONArray items = object.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                String link = item.getString("link");

                if (!_imageLinks.contains(link))
                {
                    _imageLinks.add(link);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        insertAds();

        _imgSearching.setVisibility(View.GONE);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Inserting at i shifts the rest to the right and size() is reread on each pass: with links a
     * to j, "ad" goes in at 0, giving ad,a..j, and then again at 9. An empty list gets no slots.
     * Callers remove old markers first, or slots would pile up.
     */
    private void insertAds() {
        for (int i = 0; i < _imageLinks.size(); i++) {
            if (i % AD_INTERVAL == 0) {
                _imageLinks.add(i,"ad");
            }
        }
    }

    /**
     * Safe to call before the view exists; cancel(true) also lets a running task be interrupted.
     */
    public void cancel() {
        if (_process != null) {
            _process.cancel(true);
        }
    }

    class ImagesAdapter extends RecyclerView.Adapter {

        /**
         * View types returned by getItemViewType() and read back in onCreateViewHolder().
         */
        final int CONTENT_TYPE = 1;
        final int AD_TYPE = 2;
        Context _context;

        ImagesAdapter(Context context) {
            _context = context;
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView img;

            Holder(View v) {
                super(v);
                img = v.findViewById(R.id.img);
            }
        }

        class AdHolder extends RecyclerView.ViewHolder {
            /**
             * Set on the first bind of this holder; the flag stays with the holder when it is
             * recycled.
             */
            AdBanner adBanner;
            boolean isLoaded;

            AdHolder(View v) {
                super(v);
                ViewGroup adPlaceHolder = v.findViewById(R.id.ad_placeholder);
                // Reserves ad height in the placeholder before the banner is attached.
                adPlaceHolder.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ad_min_height));
                adBanner = new AdBanner(_context, adPlaceHolder);
                isLoaded = false;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every type other than CONTENT_TYPE gets the ad placeholder layout.
            if (viewType == CONTENT_TYPE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_images_item, parent, false);

                return new Holder(view);
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycleview_ad_placeholder, parent, false);
            return new AdHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder.getItemViewType() == CONTENT_TYPE)
            {
                Holder itemHolder = (Holder) holder;
                final String imageUrl = _imageLinks.get(position);

                // No error drawable is set, so a failed load leaves the image empty. The listener
                // gives the cell a light grey background whether the load fails or succeeds, and
                // returns false so Glide still updates the target itself.
                Glide
                    .with(_context)
                    .load(imageUrl)
                    .error((Drawable) null)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                    boolean isFirstResource) {
                            holder.itemView.setBackgroundColor(Color.LTGRAY);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            holder.itemView.setBackgroundColor(Color.LTGRAY);
                            return false;
                        }
                    })
                    .into(itemHolder.img);

                itemHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Replaces the container's content with the full image view and adds the
                        // change to the back stack, so Back returns to this grid.
                        ImageDetails details = ImageDetails.newInstance(imageUrl);
                        getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(  R.anim.fragment_anim_in, R.anim.fragment_anim_out, R.anim.fragment_anim_in, R.anim.fragment_anim_out  )
                                .replace(R.id.container, details)
                                .addToBackStack(details.getClass().getSimpleName())
                                .commit();
                    }
                });
            }
            else
            {
                AdHolder ad = (AdHolder) holder;
                // Only marks the holder loaded; later binds of the same holder skip this branch.
                if (!ad.isLoaded) {
                    ad.isLoaded = true;
                }
            }
        }

        @Override
        public int getItemCount() {
            return _imageLinks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The "ad" marker decides the type, so the adapter and insertAds() must use the same
            // string.
            if (_imageLinks.get(position).equals("ad")) {
                return AD_TYPE;
            }
            return CONTENT_TYPE;
        }
    }

    /**
     * Adds space pixels on all four sides of every item, so two neighbours end up 2 × space apart:
     * 4 px with the value 2 used here.
     */
    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            outRect.top = space;
        }
    }
}
