/*
 * Dialog that lets the user pick a region or a language, and reports the choice to the host
 * activity through SelectorListener. The node argument picks the source: regions come from a
 * string-array resource and are named as countries, while languages are read once from the
 * Firebase node named languages and named as languages. _keys and _texts are parallel lists,
 * matched index for index, that the adapter turns into buttons. Picking a region first refreshes
 * the news data for it, while picking a language is reported at once; either way the dialog then
 * dismisses itself.
 */
package mobi.ixlarel.headlines.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.object.Data;

import org.json.JSONObject;

public class Selector extends DialogFragment {
    /**
     * Parallel to _texts: the key at index i is shown with the text at index i.
     */
    List<String> _keys = new ArrayList<>();
    List<String> _texts = new ArrayList<>();
    Nodes _node;
    RecyclerView _list;
    ProgressBar _progressBar;
    LinearLayoutManager _layoutManager;
    SelectorListener _listener;

    public enum Nodes {
        regions,
        languages
    }

    public interface SelectorListener {
        void onSelectionChanged(Nodes node, String key, String text);
    }

    private static final String ARGS_NODE = "ARGS_NODE";

    public Selector() {
        // Required empty public constructor
    }

    /**
     * Stores the enum by name; onCreate turns it back with valueOf().
     */
    public static Selector newInstance(Nodes node) {
        Bundle args = new Bundle();
        args.putString(ARGS_NODE, node.name());
        Selector fragment = new Selector();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SelectorListener, or attaching fails with a
        // ClassCastException.
        try {
            _listener = (SelectorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SelectorListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _node = Nodes.valueOf(getArguments().getString(ARGS_NODE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.selector_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _list = view.findViewById(R.id.list);
        _list.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(getContext());
        _list.setLayoutManager(_layoutManager);

        _progressBar = view.findViewById(R.id.progressBar);

        if (_node == Nodes.regions) {
            // Arrays.asList gives a fixed-size list; the region branch only reads it.
            _keys = Arrays.asList(getResources().getStringArray(R.array.regions_sorting));

            for (String key : _keys) {
                String text;
                // "hk" takes its name from a string resource, while other keys are read as country
                // codes and named in the device's default locale.
                if (key.equals("hk")) {
                    text = getString(R.string.region_hk);
                }
                else {
                    Locale locale = new Locale("", key);
                    text = locale.getDisplayCountry();
                }
                _texts.add(text);
            }

            _list.setAdapter(new ItemAdapter());

        }
        else {
            // The progress bar stays up until the single read below returns.
            _progressBar.setVisibility(View.VISIBLE);

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference(Nodes.languages.name());

            ValueEventListener dataReceiver = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Child keys are used as language codes, in the order the snapshot returns
                    // them.
                    for (DataSnapshot shot : dataSnapshot.getChildren()) {
                        _keys.add(shot.getKey());
                    }

                    for (String key : _keys) {
                        // Each key is read as a language code and named in the device's default
                        // locale.
                        Locale locale = new Locale(key);
                        String text = locale.getDisplayLanguage();
                        _texts.add(text);
                    }

                    _list.setAdapter(new ItemAdapter());

                    _progressBar.setVisibility(View.GONE);

                    // If the node has no children, the current topic language is reported with
                    // null text and the dialog closes.
                    if (_node == Nodes.languages && _keys.size() == 0) {
                        _listener.onSelectionChanged(_node, Data.get().getTopicLanguage(), null);
                        dismiss();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read closes the dialog without calling the listener.
                    dismiss();
                }
            };
            // Reads the node once; later changes in the database are not delivered.
            ref.addListenerForSingleValueEvent(dataReceiver);
        }
    }

    class ItemAdapter extends RecyclerView.Adapter {
        class Holder extends RecyclerView.ViewHolder {

            Button btnItem;

            Holder(View v) {
                super(v);
                btnItem = v.findViewById(R.id.btnItem);
            }
        }

        ItemAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.selector_item, parent, false);
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Holder itemHolder = (Holder) holder;

            final String key = _keys.get(position);
            final String text = _texts.get(position);
            itemHolder.btnItem.setText(text);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress bar shows while a region refresh runs; a language pick
                    // dismisses at once.
                    _progressBar.setVisibility(View.VISIBLE);

                    if (_node == Nodes.regions) {
                        // The listener is told only after the region's news data has been
                        // refreshed, so the host sees the new data when the callback runs.
                        Data.get().refresh(Data.ROOT_NEWS, key, new Data.DataListener() {
                            @Override
                            public void onFinish(JSONObject json) {
                                _progressBar.setVisibility(View.GONE);
                                _listener.onSelectionChanged(_node, key, text);
                                dismiss();
                            }
                        });
                    }
                    else if (_node == Nodes.languages){
                        _listener.onSelectionChanged(_node, key, text);
                        dismiss();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return _keys.size();
        }
    }
}
