/*
 * Opens an article from the news list and checks the content, image and video pages of
 * ArticleInfo, together with speech, sharing and closing. A local server from TestSupport.serve
 * answers /a0 with a long article page and /a1 with an empty body, and the feed's first two cards
 * link to these paths. Entity, image and video data come from article_data, from values under
 * functions, or from neither, and each test clears both nodes first. The tests read package fields
 * of the fragments and wait on the main looper for asynchronous results.
 */
package mobi.ixlarel.headlines.fragment;

import static mobi.ixlarel.headlines.TestSupport.feed;
import static mobi.ixlarel.headlines.TestSupport.put;
import static mobi.ixlarel.headlines.TestSupport.row;
import static mobi.ixlarel.headlines.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import mobi.ixlarel.headlines.MainActivity;
import mobi.ixlarel.headlines.R;
import mobi.ixlarel.headlines.TestSupport;
import mobi.ixlarel.headlines.object.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    private static final String TITLE = "Rain falls on Tokyo";
    private static final String P1 = "Heavy rain fell across Tokyo on Thursday, flooding several underpasses and delaying trains on three lines during the morning rush hour.";
    private static final String P2 = "Forecasters expect the front to move east by Friday evening, with clear skies and colder air returning to the capital for the weekend.";
    /**
     * The last paragraph ends with a sentence that the jp text is expected to drop.
     */
    private static final String P3 = "City officials said pumps had cleared most streets by noon. Edit with Live CSS and save the page to keep these settings for later.";
    private static String base;
    private MainActivity _main;
    private String _pageBase;

    @BeforeClass
    public static void serve() throws Exception {
        Map<String, String> pages = new HashMap<>();
        pages.put("/a0", "<html><head><title>" + TITLE + "</title></head><body><div><a href='/'>Home</a> <a href='/w'>World</a></div>"
                + "<div><h1>" + TITLE + "</h1><p>" + P1 + "</p><img src='BASE/big.png' width='400' height='300'>"
                + "<img src='BASE/small.png' width='100' height='80'><img src='BASE/wide.png' width='100%' height='80'><p>" + P2 + "</p><p>" + P3 + "</p></div></body></html>");
        // An empty body makes the second card an article with no text.
        pages.put("/a1", "<html><body></body></html>");
        base = TestSupport.serve(pages);
        // The server starts before the page text is final. The BASE placeholder in the /a0 image
        // sources is then replaced, and because serve keeps this same map, the server answers with
        // the new text.
        pages.put("/a0", pages.get("/a0").replace("BASE", base));
    }

    @Before
    public void clearArticleData() {
        // Each test starts with the plain base, and the image test swaps in the /slow prefix
        // before opening.
        _pageBase = base;
        // Both nodes are cleared so that stored or callable data from an earlier test is not
        // picked up.
        put("article_data", null);
        put("functions", null);
    }

    private static String entities(String name) throws Exception {
        // Builds an entities JSON list with one LOCATION entity, one mention of its own name and
        // an English Wikipedia URL in its metadata.
        return new JSONArray().put(new JSONObject().put("name", name).put("type", "LOCATION")
                .put("mentions", new JSONArray().put(new JSONObject().put("text", new JSONObject().put("content", name))))
                .put("metadata", new JSONObject().put("wikipedia_url", "https://en.wikipedia.org/wiki/" + name))).toString();
    }

    private static String images(String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            // The server answers any path ending in .png with the same 300x200 image, so each name
            // gives a loadable link.
            items.put(new JSONObject().put("link", base + "/" + name + ".png"));
        }
        return new JSONObject().put("items", items).toString();
    }

    private static String videos(int count) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Video ids run v0, v1 and so on, each with a title and a high thumbnail URL.
            items.put(new JSONObject().put("id", new JSONObject().put("videoId", "v" + i)).put("snippet", new JSONObject()
                    .put("title", "Video " + i).put("thumbnails", new JSONObject().put("high", new JSONObject().put("url", base + "/t" + i + ".png")))));
        }
        return new JSONObject().put("items", items).toString();
    }

    private static void storeArticleData(String entities, String images, String videos) {
        Map<String, String> data = new HashMap<>();
        data.put("text", TITLE);
        data.put("entities_json", entities);
        data.put("images_json", images);
        data.put("videos_json", videos);
        // All three JSON strings and the title are stored under the single key k1.
        put("article_data/k1", data);
    }

    private RecyclerView newsList() {
        // With a single world category, the first list found in the pager is the news list.
        return _main.findViewById(R.id.view_pager).findViewById(R.id.list);
    }

    /** Starts the app in the region and taps the card of the article at /a<index>. */
    private ArticleInfo open(String region, int index) throws Exception {
        Data.get().setRegion(region);
        // Every card links under _pageBase, so index 0 opens /a0 and index 1 opens /a1.
        put("news_test/" + region, Collections.singletonMap("world", feed(_pageBase, TITLE, "Second story", "Third story")));
        _main = TestSupport.start();
        newsList().getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap, the fragment container is expected to hold the ArticleInfo.
        return (ArticleInfo) _main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String shownText(Content content) throws Exception {
        // The text arrives asynchronously, and any non-empty text counts as the result.
        waitFor(() -> content._lblContent.getText().length() > 0);
        return content._lblContent.getText().toString();
    }

    private static String titleLink(Content content) throws Exception {
        // Waits until the title carries a URLSpan, which the entity link adds, and returns the
        // first span's URL.
        waitFor(() -> content._lblTitle.getText() instanceof Spanned
                && ((Spanned) content._lblTitle.getText()).getSpans(0, TITLE.length(), URLSpan.class).length > 0);
        return ((Spanned) content._lblTitle.getText()).getSpans(0, TITLE.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void storedArticleDataFillsThePages() throws Exception {
        storeArticleData(entities("Tokyo"), images("s1"), videos(1));
        ArticleInfo info = open("us", 0);

        assertEquals("https://en.wikipedia.org/wiki/Tokyo", titleLink(info._contentPage));
        waitFor(() -> info._imagePage._imageLinks.contains(base + "/s1.png") && info._videoPage._videos.size() == 2);
        // One video gives two entries. As the seven-video test shows, empty ad slots are mixed in,
        // so v0 sits at position 1.
        assertEquals("v0", info._videoPage._videos.get(1).getVideoId());
    }

    @Test
    public void callablesFillThePagesWithoutArticleData() throws Exception {
        // Only the first item of this list, the entities JSON, is checked, through the title link.
        put("functions/article_text_entities", Arrays.asList(entities("Tokyo"), "node1"));
        put("functions/article_images", images("s2"));
        put("functions/article_videos", videos(1));
        ArticleInfo info = open("us", 0);

        assertEquals("https://en.wikipedia.org/wiki/Tokyo", titleLink(info._contentPage));
        waitFor(() -> info._imagePage._imageLinks.contains(base + "/s2.png") && info._videoPage._videos.size() == 2);
    }

    @Test
    public void entityLinksUseTheRegionsWikipedia() throws Exception {
        storeArticleData(entities("Tokyo"), images(), videos(0));
        ArticleInfo info = open("jp", 0);

        // Region jp gives a ja Wikipedia host for the same entity, so the link language follows
        // the region instead of the metadata URL.
        assertEquals("https://ja.wikipedia.org/wiki/Tokyo", titleLink(info._contentPage));
    }

    @Test
    public void fullTextIsTheSecondExtractorsWhenTheFirstIsShorterThanTheBrief() throws Exception {
        ArticleInfo info = open("us", 0);

        // For us, the shown text is exactly the three body paragraphs joined by blank lines,
        // without the navigation or the heading.
        assertEquals(P1 + "\n\n" + P2 + "\n\n" + P3, shownText(info._contentPage));
    }

    @Test
    public void extractorRegionsShowBoilerpipesTextCutAndSpaced() throws Exception {
        ArticleInfo info = open("jp", 0);

        // For jp, the text starts with the navigation words and the heading and stops inside P3,
        // before the Edit with Live CSS sentence.
        assertEquals("Home World\n\n" + TITLE + "\n\n" + P1 + "\n\n" + P2 + "\n\n" + P3.substring(0, P3.indexOf("Edit with Live CSS")),
                shownText(info._contentPage));
    }

    @Test
    public void pageWithoutTextGivesAReadMoreLink() throws Exception {
        ArticleInfo info = open("us", 1);

        assertEquals(info.getString(R.string.read_more), shownText(info._contentPage));
        // The read-more text is linked to the article's own URL, here /a1.
        assertEquals(base + "/a1", ((Spanned) info._contentPage._lblContent.getText()).getSpans(0, 1, URLSpan.class)[0].getURL());
    }

    @Test
    public void imagesShowPageAndSearchedOnesWithAdsAndOpenFullSize() throws Exception {
        // The /slow prefix delays the article by 300 ms, so the searched images arrive before the
        // page's own images.
        _pageBase = base + "/slow";
        storeArticleData(entities("Tokyo"), images("s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "big"), videos(0));
        ArticleInfo info = open("us", 0);
        Images page = info._imagePage;
        // The page is slow, so the searched links come first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // At 150 ms of looper time the page fetch is still pending, so the image task must still
        // be running.
        assertEquals(AsyncTask.Status.RUNNING, page._process.getStatus());
        waitFor(() -> page._process.getStatus() == AsyncTask.Status.FINISHED);

        // The expected list is an ad slot, then the page's big image, then s1 to s7, another ad,
        // and s8, so an ad comes first and again after eight images. The page's small and wide
        // images are absent, and the searched big.png is not listed twice.
        assertEquals(Arrays.asList("ad", base + "/big.png", base + "/s1.png", base + "/s2.png", base + "/s3.png", base + "/s4.png",
                base + "/s5.png", base + "/s6.png", base + "/s7.png", "ad", base + "/s8.png"), page._imageLinks);
        // Row 1 is the first image. Tapping it opens ImageDetails in the child container, and
        // tapping the details view closes it again.
        row(page._list, 1).findViewById(R.id.img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageDetails details = (ImageDetails) info.getChildFragmentManager().findFragmentById(R.id.container);
        details.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(info.getChildFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void pagesRebuiltAfterAnotherScreenTakeTheDataOnce() throws Exception {
        storeArticleData(entities("Tokyo"), images("s1"), videos(1));
        ArticleInfo info = open("us", 0);
        // Both asynchronous loads finish before the test leaves, so the rebuild after coming back
        // starts from complete data.
        waitFor(() -> info._videoPage._videos.size() == 2 && info._imagePage._process.getStatus() == AsyncTask.Status.FINISHED);
        _main.openFragment(new Fragment());
        shadowOf(Looper.getMainLooper()).idle();
        _main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://en.wikipedia.org/wiki/Tokyo", titleLink(info._contentPage));
        waitFor(() -> info._imagePage.getView().findViewById(R.id.imgSearching).getVisibility() == View.GONE
                && info._imagePage._process.getStatus() == AsyncTask.Status.FINISHED);
        // After the rebuild, each entry appears once: one ad, the page image and one searched
        // image, plus two video entries.
        assertEquals(Arrays.asList("ad", base + "/big.png", base + "/s1.png"), info._imagePage._imageLinks);
        assertEquals(2, info._videoPage._videos.size());
        assertEquals("v0", info._videoPage._videos.get(1).getVideoId());
    }

    @Test
    public void videosListWithAdsAndOpenTheWatchPage() throws Exception {
        storeArticleData(entities("Tokyo"), images(), videos(7));
        ArticleInfo info = open("us", 0);
        // Seven videos give nine entries: empty ad slots at 0 and 6, videos at 1 to 5 and at 7 to
        // 8.
        waitFor(() -> info._videoPage._videos.size() == 9);

        assertNull(info._videoPage._videos.get(0));
        assertNull(info._videoPage._videos.get(6));
        // Row 1 holds v0, and tapping it starts a YouTube watch intent for that id.
        row(info._videoPage._list, 1).performClick();
        Intent intent = shadowOf(_main).getNextStartedActivity();
        assertEquals("http://www.youtube.com/watch?v=v0", intent.getDataString());
    }

    @Test
    public void speechButtonSpeaksTheTextAndStopsWhileSpeaking() throws Exception {
        ArticleInfo info = open("us", 0);
        String text = shownText(info._contentPage);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is initialized by calling the captured init listener with SUCCESS.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        info._contentPage.getView().findViewById(R.id.btnSpeech).performClick();
        assertEquals(text, tts.getLastSpokenText());
        // isSpeaking becomes true only after queued main-looper tasks run, so tasks are run one at
        // a time, up to 100.
        for (int i = 0; i < 100 && !info._contentPage._speech.isSpeaking(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(info._contentPage._speech.isSpeaking());

        // A second tap while speaking stops the engine.
        info._contentPage.getView().findViewById(R.id.btnSpeech).performClick();
        assertTrue(tts.isStopped());
        assertFalse(info._contentPage._speech.isSpeaking());
    }

    @Test
    public void shareStoresTheShownArticleAndOffersItsLink() throws Exception {
        ArticleInfo info = open("us", 0);
        String text = shownText(info._contentPage);

        info._contentPage.getView().findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The key is the text after ?key=, and 5 is the length of that marker.
        String key = link.substring(link.indexOf("?key=") + 5);
        assertEquals("https://news-share.example/share_news?key=" + key, link);

        // A one-element array lets the listener pass the value out of the anonymous class.
        Object[] stored = new Object[1];
        FirebaseDatabase.getInstance().getReference("news_share/" + key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                stored[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitFor(() -> stored[0] != null);
        JSONObject article = new JSONObject(stored[0].toString());
        assertEquals(TITLE, article.getString("title"));
        // The stored content is the shown text with every newline replaced by a br tag.
        assertEquals(text.replace("\n", "<br/>"), article.getString("content"));
    }

    @Test
    public void closingTheArticleScrollsToTheNextOne() throws Exception {
        open("us", 0);
        // Back from the article returns to the news list, which then scrolls from card 0 to card 1
        // and leaves one back-stack entry.
        _main.onBackPressed();
        LinearLayoutManager layout = (LinearLayoutManager) newsList().getLayoutManager();

        waitFor(() -> layout.findFirstVisibleItemPosition() == 1);
        assertEquals(1, _main.getSupportFragmentManager().getBackStackEntryCount());
    }
}
