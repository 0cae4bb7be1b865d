/*
 * Shows a scrolling list of videos parsed from a JSON search response, with an ad slot in every
 * sixth row. onViewCreated builds the RecyclerView and its adapter, so it must run before load,
 * which calls the adapter. load merges new items into _videos by videoId, then lays null entries
 * into the list as ad markers. The inner adapter reads that same list, turning nulls into ad rows
 * and videos into title-and-thumbnail rows that open the watch page when tapped.
 */
package mobi.ixlarel.headlines.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.object.Video;
import mobi.ixlarel.library.ads.AdBanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Videos extends Fragment
{
    RecyclerView _list;
    VideoAdapter _adapter;
    /**
     * Spacing of ad slots: a slot goes at every index that is a multiple of 6, so each slot is
     * followed by up to five videos.
     */
    final int AD_INTERVAL = 6;
    /**
     * Shared with the adapter, which indexes it directly by position; a null entry marks an ad
     * slot rather than a video.
     */
    List<Video> _videos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.article_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get Views
        //
        _list = view.findViewById(R.id.list);
        // Declares that adapter changes do not change the RecyclerView's own size, so it need not
        // re-measure itself when the data changes.
        _list.setHasFixedSize(true);

        // Set Layout Manager
        //
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        _list.setLayoutManager(layoutManager);

        // Set List Item Animator
        //
        _list.setItemAnimator(new DefaultItemAnimator());

        // Add Divider Line for Each List Item
        //
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        _list.addItemDecoration(dividerItemDecoration);

        // Loader
        //
        Glide.with(this).asGif().load(R.drawable.searching).into((ImageView) view.findViewById(R.id.imgSearching));

        // Create Adapter
        //
        _adapter = new VideoAdapter(getContext());
        _list.setAdapter(_adapter);
    }

    /**
     * Appends the videos in a response to _videos, which is never cleared here, so repeated calls
     * add the videos not yet listed to earlier results. Each item needs id.videoId, snippet.title and
     * snippet.thumbnails.high.url.
     */
    public void load(String json)
    {
        // Ad slots from an earlier call are laid out again below.
        _videos.removeAll(Collections.singleton(null));
        // A malformed response, or an item missing a required field, stops parsing at that item;
        // videos added before it stay, and placeholders are still injected and the adapter
        // notified below.
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray items = jsonObject.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                String videoId = item.getJSONObject("id").getString("videoId");
                JSONObject snippet = item.getJSONObject("snippet");
                String title = snippet.getString("title");
                String imgUrl = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                boolean listed = false;
                // A linear scan per item skips ids already in the list, including duplicates
                // within this same response; calling getVideoId here only works because nulls were
                // removed above, since an ad slot has no video.
                for (Video video : _videos)
                    listed |= video.getVideoId().equals(videoId);
                if (!listed)
                    _videos.add(new Video(videoId, title, imgUrl));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Inject Ad Placeholders
        //
        for (int i=0; i<_videos.size(); i++)
        {
            // The loop bound reads size() on each pass, so inserted slots count as positions: 10
            // videos give slots at 0 and 6 (size 12, loop ends), while 12 videos give slots at 0,
            // 6 and 12. An empty list gets no slot.
            if (i % AD_INTERVAL ==0)
                _videos.add(i, null);
        }
        // Full refresh, because both the appended videos and the re-laid slots can shift every
        // position.
        _adapter.notifyDataSetChanged();
    }

    class VideoAdapter extends RecyclerView.Adapter
    {
        /**
         * View types returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        final int CONTENT_TYPE = 1;
        final int AD_TYPE = 2;

        Context _context;

        VideoAdapter(Context context)
        {
            super();
            _context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Any type other than CONTENT_TYPE gets an ad row.
            if (viewType==CONTENT_TYPE)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_videos_item, parent, false);
                return new Holder(view);
            }
            else
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleview_ad_placeholder, parent, false);
                return new AdHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
        {
            if (viewholder.getItemViewType() == CONTENT_TYPE)
            {
                // The position indexes _videos directly, so it counts ad slots as well as videos.
                final Video video = _videos.get(position);
                Holder holder = (Holder) viewholder;
                // Titles go through Html.fromHtml so entities and markup in the response show as
                // text rather than raw codes.
                holder.lblTitle.setText(Html.fromHtml(video.getTitle()));
                Glide.with(_context).load(video.getImageUrl()).into(holder.img);
                // The listener captures this position's video, and a recycled holder gets a new
                // listener on each bind, so a tap follows the item currently shown.
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Open the video
                        //
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + video.getVideoId())));
                    }
                });
            }

            // Ad Item
            //
            else
            {
                AdHolder holder = (AdHolder) viewholder;
                // The flag lives on the holder, so it is set on the holder's first ad bind and
                // stays set when RecyclerView reuses that holder for another ad position.
                if (!holder.isLoaded)
                {
                    holder.isLoaded = true;
                }
            }
        }

        @Override
        public int getItemCount()
        {
            return _videos.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // A null entry from load's placeholder step means an ad row.
            return _videos.get(position) == null ? AD_TYPE : CONTENT_TYPE;
        }

        class Holder extends RecyclerView.ViewHolder
        {
            TextView lblTitle;
            ImageView img;

            Holder(View itemView)
            {
                super(itemView);
                lblTitle = itemView.findViewById(R.id.lblTitle);
                img = itemView.findViewById(R.id.img);
            }
        }

        class AdHolder extends RecyclerView.ViewHolder
        {
            AdBanner adBanner;
            boolean isLoaded;

            AdHolder(View itemView) {
                super(itemView);

                ViewGroup placeholder = itemView.findViewById(R.id.ad_placeholder);
                // Gives the ad slot a minimum height from resources, so the row keeps that height
                // even when its content is empty.
                placeholder.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ad_min_height));
                // Each ad holder builds its own AdBanner over its placeholder, using the context
                // passed to the adapter.
                adBanner = new AdBanner(_context, placeholder);
                isLoaded = false;
            }
        }
    }
}
