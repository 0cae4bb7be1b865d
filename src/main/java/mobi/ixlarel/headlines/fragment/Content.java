/*
 * Shows one article's title, description, image and full text, with read-aloud and share buttons.
 * onViewCreated fills the header from the article JSON and starts extractFullContent, an AsyncTask
 * that extracts the page text with boilerpipe. Unless the region is listed for boilerpipe alone,
 * the task also extracts with goose and keeps whichever text fits the article's brief or
 * description better. The result replaces the loading animation, or a read-more link does when
 * nothing was extracted. The parent calls loadContent with entity JSON to turn title words into
 * Wikipedia links, and calls cancel to stop extraction.
 */
package mobi.ixlarel.headlines.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.extractors.ArticleExtractor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.angrybyte.goose.Configuration;
import me.angrybyte.goose.ContentExtractor;

import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.object.Article;
import mobi.ixlarel.headlines.object.Data;
import mobi.ixlarel.headlines.object.TextEntity;
import mobi.ixlarel.library.ads.AdBanner;
import mobi.ixlarel.library.speech.object.Speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content extends Fragment {

    static final String ARGS_JSON = "ARGS_JSON";
    Article _article;
    /**
     * Kept so cancel can stop the extraction started by extractFullContent.
     */
    AsyncTask<Void, Void, String> _asyncTask;

    TextView _lblTitle;
    TextView _lblDesc;
    TextView _lblContent;
    ImageView _imgLoading;
    Speech _speech;

    public static Content newInstance(String json) {
        Bundle args = new Bundle();
        args.putString(ARGS_JSON, json);
        Content fragment = new Content();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _speech = new Speech(getContext());
        _article = new Article(getContext(), getArguments().getString(ARGS_JSON));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup adTop = view.findViewById(R.id.ad_placeholder_top);
        new AdBanner(getContext(), adTop);

        _lblTitle = view.findViewById(R.id.lblTitle);
        _lblTitle.setText(_article.getTitle());

        _lblDesc = view.findViewById(R.id.lblDesc);
        _lblDesc.setText(_article.getDesc());

        ImageView img = view.findViewById(R.id.img);
        _article.loadImage(img);

        _lblContent = view.findViewById(R.id.lblContent);

        view.findViewById(R.id.btnSpeech).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button toggles: it stops speech already under way, and otherwise reads
                // whatever text the content label holds.
                if (_speech.isSpeaking()) {
                    _speech.stop();
                } else {
                    _speech.speak(_lblContent.getText().toString());
                }
            }
        });

        view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("news_share");
                // push makes a child with a unique key generated on the device, so the key exists
                // for the share link before the write reaches the server.
                DatabaseReference newData = databaseReference.push();
                // The stored content is the label's text at tap time, so sharing before extraction
                // ends stores whatever the label shows then.
                newData.setValue(constructJson(_article.getJsonString()));
                String shareKey = newData.getKey();

                final String shareTargetUrl = "https://news-share.example/share_news?key=" + shareKey;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, _article.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTargetUrl);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing_news)));
            }
        });

        _imgLoading = view.findViewById(R.id.imgLoading);
        _imgLoading.setVisibility(View.VISIBLE);
        Glide.with(getContext()).asGif().load(R.drawable.content_loading).into(_imgLoading);

        // Started only after every view is found, because the task's post step writes into those
        // views.
        extractFullContent();
    }

    public void cancel() {
        if (_asyncTask != null) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so the labels are left as they are.
            _asyncTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        if (_speech != null) {
            _speech.stop();
        }
        super.onDetach();
    }

    private void extractFullContent() {

        _asyncTask = new AsyncTask<Void, Void, String>() {

            // Both fields are set in doInBackground and read in onPostExecute; desc stays ""
            // unless the description ends in "...".
            boolean useExtractor = false;
            String desc = "";

            @Override
            protected String doInBackground(Void... params) {

                // Regions listed in the regions_use_extractor array use boilerpipe's text alone,
                // with its own clean-up in onPostExecute.
                useExtractor = Arrays.asList(getResources().getStringArray(R.array.regions_use_extractor)).contains(Data.get().getRegion());

                String content1 = null;
                String content2 = null;
                try {
                    // content1 stays null if boilerpipe fails or the URL is malformed, and the
                    // branches below allow for that.
                    content1 = ArticleExtractor.INSTANCE.getText(new URL(_article.getUrl()));
                } catch (BoilerpipeProcessingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (useExtractor) {
                    return content1;
                }

                Configuration config = new Configuration(getContext().getCacheDir().getAbsolutePath());
                ContentExtractor contentExtractor = new ContentExtractor(config);

                content2 = contentExtractor.extractContent(_article.getUrl(), false).getCleanedArticleText();
                if (_article.getDesc().endsWith("...")) {
                    // The trailing dots are cut so the description can match the full text, e.g.
                    // "Markets rose today..." gives "Markets rose today".
                    desc = _article.getDesc().substring(0, _article.getDesc().length() - 3);
                }

                if (content2 == null) {
                    // Without goose text the boilerpipe text is used, which may itself be null.
                    return content1;
                }

                // Pick between the two extracted texts, preferring the one that contains the article's brief or description
                if (_article.getBrief() != null && !_article.getBrief().trim().isEmpty()) {
                    String brief = _article.getBrief().trim();
                    int min = _article.getBriefTotalChars();

                    String firstLine = "";
                    int idx = brief.indexOf("\n");
                    if (idx > 0) {
                        firstLine = brief.substring(0, idx - 1);
                    }
                    boolean containsFirst1 = content1 != null && content1.contains(firstLine);
                    boolean containsFirst2 = content2.contains(firstLine);

                    // When both texts contain the brief's first line and both exceed min, the one
                    // nearer min, which is the shorter one, wins: with min 500, lengths 900 and
                    // 1400 pick content1. If content1 is at or below min, content2 is taken, and
                    // otherwise content1.
                    if (containsFirst1 && containsFirst2) {
                        if (content1.length() > min && content2.length() > min) {
                            if (content1.length() - min < content2.length() - min) {
                                return content1;
                            } else {
                                return content2;
                            }
                        } else if (content1.length() <= min) {
                            return content2;
                        } else {
                            return content1;
                        }
                    } else if (containsFirst1) {
                        // Only boilerpipe's text has the first line here; when neither text has
                        // it, the goose text below is used.
                        return content1;
                    } else {
                        return content2;
                    }
                } else {
                    // Without a brief the description decides: if both texts contain it the longer
                    // wins, with ties going to boilerpipe, and in every other case the goose text
                    // wins unless only boilerpipe's contains it.
                    boolean containsDesc1 = content1 != null && content1.contains(desc);
                    boolean containsDesc2 = content2.contains(desc);
                    boolean content2Longer = content1 == null || content2.length() > content1.length();

                    if (containsDesc1 && containsDesc2) {
                        if (content2Longer) {
                            return content2;
                        } else {
                            return content1;
                        }
                    } else if (containsDesc1) {
                        return content1;
                    } else {
                        return content2;
                    }
                }
            }

            @Override
            protected void onPostExecute(String content) {
                super.onPostExecute(content);
                if (content != null) {
                    content = Article.convertCharsetWhenNeeded(content);

                    // The description label is made visible only when the extracted text does not
                    // already include it.
                    if (!content.contains(desc)) {
                        _lblDesc.setVisibility(View.VISIBLE);
                    }

                    if (useExtractor) {
                        // Text from the marker onward is dropped, and single newlines are doubled
                        // so paragraphs get a blank line between them, e.g. "a\nb" becomes
                        // "a\n\nb".
                        if (content.contains("Edit with Live CSS")) {
                            content = content.substring(0, content.indexOf("Edit with Live CSS"));
                        }
                        content = content.replace("\n", "\n\n");
                    }
                }

                // With no usable text the label shows a read-more link to the article URL, and
                // LinkMovementMethod makes it tappable.
                if (content == null || content.trim().isEmpty()) {
                    _lblContent.setText(Html.fromHtml(String.format("<a href='%s'>%s</a>", _article.getUrl(), getString(R.string.read_more))));
                    _lblContent.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    _lblContent.setText(content);
                }
                _lblContent.setVisibility(View.VISIBLE);

                _imgLoading.setVisibility(View.GONE);

                // The bottom ad is added only once the content label has been filled.
                ViewGroup adBottom = getView().findViewById(R.id.ad_placeholder_bottom);
                new AdBanner(getContext(), adBottom);
            }
        };
        _asyncTask.execute();
    }

    /**
     * Each array element yields the first mention's text, the entity name, an optional type and an
     * optional metadata wikipedia_url. A JSONException stops parsing at that element but keeps the
     * entities read before it.
     */
    public void loadContent(String entitiesJson) {
        List<TextEntity> entities = new ArrayList<>();

        try {
            JSONArray entitiesArray = new JSONArray(entitiesJson);
            for (int i = 0; i < entitiesArray.length(); i++) {
                JSONObject entity = entitiesArray.getJSONObject(i);

                String text = entity.getJSONArray("mentions").getJSONObject(0).getJSONObject("text").getString("content");
                String name = entity.getString("name");
                String type = entity.has("type") ? entity.getString("type") : null;
                String wikiUrl = entity.has("metadata") && entity.getJSONObject("metadata").has("wikipedia_url") ?
                        entity.getJSONObject("metadata").getString("wikipedia_url") : null;

                TextEntity textEntity = new TextEntity(text, name, type, wikiUrl);
                entities.add(textEntity);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Skipped until onCreate has built the article.
        if (_article != null) {
            // The title is HTML-encoded because it goes through Html.fromHtml, and each entity's
            // text is encoded the same way so the replacement can find it.
            String title = TextUtils.htmlEncode(_article.getTitle());

            for (TextEntity entity : entities) {
                if (entity.getWikiUrl() != null) {
                    String region = Data.get().getRegion();
                    // Maps the region to a Wikipedia language and swaps it into the link, e.g.
                    // region "jp" changes "//en." to "//ja." in the URL; regions other than cn,
                    // hk, jp and kr keep "en".
                    String locale = region.equals("cn") ? "zh" : (region.equals("hk") ? "zh-yue" : (region.equals("jp") ? "ja" : (region.equals("kr") ? "ko" : "en")));
                    String wikiUrl = entity.getWikiUrl().replace("//en.", String.format("//%s.", locale));
                    // Every occurrence of the entity text in the title becomes an anchor to its
                    // article, while entities without a wiki URL stay plain text.
                    title = title.replace(TextUtils.htmlEncode(entity.getText()), String.format("<a href='%s'>%s</a>", wikiUrl, TextUtils.htmlEncode(entity.getText())));
                }
            }

            _lblTitle.setText(Html.fromHtml(title));
            _lblTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Copies the shared article JSON and overrides its title and content, with the label's line
     * breaks turned into <br/> tags.
     */
    private String constructJson(String article) {
        JSONObject object = null;
        try {
            object = new JSONObject(article);

            object.put("title", _article.getTitle());
            object.put("content", _lblContent.getText().toString().replace("\n", "<br/>"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }
}
