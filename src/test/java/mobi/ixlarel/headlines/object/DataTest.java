/*
 * Tests, on Robolectric, how Data picks a region and a topic language from the default locale
 * until one is stored, and how refresh caches what it parses. The tests change the JVM default
 * locale, so the locale found at construction is put back after each test. The refresh test puts a
 * fixture under topic/en through TestSupport, waits for the callback, and then checks that the
 * result, the cached string and the list of topic languages agree.
 */
package mobi.ixlarel.headlines.object;

import static mobi.ixlarel.headlines.TestSupport.put;
import static org.junit.Assert.assertEquals;

import mobi.ixlarel.headlines.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Read once per test instance, before any test changes the default, so restoreLocale can undo
     * what each test sets.
     */
    private final Locale _locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(_locale);
    }

    /**
     * Sets the default locale first because Data reads its region from that default when no region
     * is stored.
     */
    private String regionIn(Locale locale) {
        Locale.setDefault(locale);
        return Data.get().getRegion();
    }

    @Test
    public void regionComesFromTheLocaleUntilOneIsStored() {
        assertEquals("hk", regionIn(new Locale("zh", "HK")));
        // Singapore Chinese maps to the same region as Hong Kong, so the mapping does not simply
        // take the country code.
        assertEquals("hk", regionIn(new Locale("zh", "SG")));
        assertEquals("tw", regionIn(new Locale("zh", "TW")));
        assertEquals("cn", regionIn(new Locale("zh", "CN")));
        // Japanese with a US country still gives jp, so here the language decides and not the
        // country.
        assertEquals("jp", regionIn(new Locale("ja", "US")));
        assertEquals("kr", regionIn(new Locale("ko", "KR")));
        assertEquals("fr", regionIn(Locale.FRANCE));
        // A Spanish locale gives us, the region used when no mapping applies.
        assertEquals("us", regionIn(new Locale("es", "ES")));

        // Once a region is stored, the locale no longer matters: Japan would otherwise give jp.
        Data.get().setRegion("de");
        assertEquals("de", regionIn(Locale.JAPAN));
    }

    @Test
    public void topicLanguageFallsBackToTheDeviceLanguage() {
        Locale.setDefault(Locale.KOREA);
        assertEquals("ko", Data.get().getTopicLanguage());
        Data.get().setTopicLanguage("ja");
        assertEquals("ja", Data.get().getTopicLanguage());
    }

    @Test
    public void refreshCachesParsedChildrenPerRootAndNode() throws Exception {
        Map<String, String> topics = new HashMap<>();
        topics.put("space", TestSupport.feed("http://127.0.0.1:9", "Probe lands"));
        // A topic whose value is not JSON, so the test can check that it is left out of the
        // result.
        topics.put("broken", "not json");
        put("topic/en", topics);
        JSONObject[] result = new JSONObject[1];

        Data.get().refresh(Data.ROOT_TOPIC, "en", data -> result[0] = data);
        // refresh answers through a callback, so the test polls until the callback has filled the
        // one-element holder.
        TestSupport.waitFor(() -> result[0] != null);

        // Only space survives; broken was dropped rather than failing the whole refresh.
        assertEquals(1, result[0].length());
        assertEquals("Probe lands", result[0].getJSONObject("space").getJSONArray("articles").getJSONObject(0).getString("title"));
        assertEquals(result[0].toString(), Data.get().getData(Data.ROOT_TOPIC, "en"));
        // Roots and languages that were never refreshed read back as an empty JSON object, not as
        // null.
        assertEquals("{}", Data.get().getData(Data.ROOT_NEWS, "en"));
        assertEquals("{}", Data.get().getData(Data.ROOT_TOPIC, "ja"));

        Data.get().saveData(Data.ROOT_TOPIC, "ja", "{}");
        Data.get().saveData(Data.ROOT_NEWS, "us", "{}");
        // Only languages saved under the topic root count; the us entry under the news root is not
        // listed.
        assertEquals(new HashSet<>(Arrays.asList("en", "ja")), new HashSet<>(Data.get().getTopicLanguages()));
    }
}
