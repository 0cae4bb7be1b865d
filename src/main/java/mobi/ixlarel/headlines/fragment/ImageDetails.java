/*
 * Shows a single image, loaded by Glide from the URL passed to newInstance, and closes on a tap
 * anywhere in its view.
 */
package mobi.ixlarel.headlines.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import mobi.ixlarel.headlines.R;

public class ImageDetails extends Fragment {

    static final String ARGS_URL = "ARGS_URL";

    ImageView _img;

    public static ImageDetails newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        ImageDetails fragment = new ImageDetails();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_images_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _img = view.findViewById(R.id.img);
        // Glide.with(this) ties the request to this fragment's lifecycle, so loading stops when
        // the fragment is destroyed.
        Glide.with(this).asDrawable().load(getArguments().getString(ARGS_URL)).into(_img);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack removes the newest back-stack entry, which closes this page when it
                // was added as that entry.
                getFragmentManager().popBackStack();
            }
        });
    }
}
