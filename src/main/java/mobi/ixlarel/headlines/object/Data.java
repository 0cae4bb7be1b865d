/*
 * Keeps app data in one process-wide instance: init must be called with a context before get,
 * which throws otherwise. refresh reads a Firebase Realtime Database path once and caches the
 * result as a JSON string in default SharedPreferences, under a key built from root and node. It
 * then hands the result to a listener, and getData reads that cache back. The same preferences
 * hold the chosen region and topic language, each falling back to a locale-derived default, and
 * getTopicLanguages recovers language codes from the cached topic keys.
 */
package mobi.ixlarel.headlines.object;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Data
{
    /**
     * Root paths in the database; refresh joins one with a node as root/node, and they also serve
     * as cache key segments.
     */
    public static final String ROOT_NEWS = "news_test";
    public static final String ROOT_TOPIC = "topic";
    public static final String ROOT_REGIONS = "regions";

    private static Data _instance;
    private Context _context;
    private SharedPreferences _prefs;

    private final String PREF_KEY_DATA_PREFIX = "PREF_KEY_DATA";
    private final String PREF_KEY_REGION = "PREF_KEY_REGION";
    private final String PREF_KEY_TOPIC_LANGUAGE = "PREF_KEY_TOPIC_LANGUAGE";

    private Data(Context context)
    {
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context)
    {
        // Each call replaces any earlier instance.
        _instance = new Data(context);
    }

    public static Data get()
    {
        if (_instance==null)
            throw new RuntimeException("Data must be initialized.");
        return _instance;
    }

    public interface DataListener
    {
        void onFinish(JSONObject data);
    }

    public void refresh(String root, String node, DataListener listener)
    {
        // For example, root "topic" and node "en" read the path topic/en.
        String key = String.format("%s/%s", root, node);
        FirebaseDatabase.getInstance().getReference(key).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                JSONObject jsonObject = new JSONObject();
                // Each child becomes one entry keyed by its key; a child whose value text does not
                // parse as a JSON object is skipped, and the others are kept.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    try
                    {
                        jsonObject.put(postSnapshot.getKey(), new JSONObject(postSnapshot.getValue().toString()));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The cache is written before the listener runs, so the listener can read the new
                // value back with getData.
                saveData(root, node, jsonObject.toString());
                listener.onFinish(jsonObject);
            }
            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // On cancellation the listener is still called, with an empty object, and the
                // cached copy is left as it was.
                listener.onFinish(new JSONObject());
            }
        });
    }

    private String buildKey(String root, String node)
    {
        // For root "topic" and node "en" this gives the key PREF_KEY_DATA_topic_en.
        return String.format("%s_%s_%s", PREF_KEY_DATA_PREFIX, root, node);
    }

    public String getData(String root, String node)
    {
        // Returns "{}" when nothing is cached, so callers get an empty object's text rather than
        // null.
        return _prefs.getString(buildKey(root, node), "{}");
    }

    public void saveData(String root, String node, String value)
    {
        _prefs.edit().putString(buildKey(root, node), value).apply();
    }

    public String getRegion()
    {
        String code = _prefs.getString(PREF_KEY_REGION, null);

        // No stored region: derive a default one from the current locale
        //
        if (code==null)
        {
            Locale currentLocale = Locale.getDefault();
            // Language checks run before country checks, so a Japanese locale in the US gives
            // "jp".
            if (currentLocale.getLanguage().equalsIgnoreCase("zh") ||
                    currentLocale.getLanguage().equalsIgnoreCase("yue"))
            {
                // Chinese and Cantonese locales default to "hk". Locales in hk or mo, and
                // Cantonese, keep it; tw and cn switch, and any other country, such as sg, stays
                // "hk".
                code = "hk";
                if (currentLocale.getCountry().equalsIgnoreCase("hk") ||
                        currentLocale.getLanguage().equalsIgnoreCase("yue") ||
                        currentLocale.getCountry().equalsIgnoreCase("mo"))
                {
                }
                else if (currentLocale.getCountry().equalsIgnoreCase("tw"))
                {
                    code = "tw";
                }
                else if (currentLocale.getCountry().equalsIgnoreCase("cn"))
                {
                    code = "cn";
                }
            }
            else if (currentLocale.getLanguage().equalsIgnoreCase("ko"))
            {
                code = "kr";
            }
            else if (currentLocale.getLanguage().equalsIgnoreCase("ja"))
            {
                code = "jp";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("my"))
            {
                code = "my";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("in"))
            {
                code = "in";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("ca"))
            {
                code = "ca";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("us"))
            {
                code = "us";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("de"))
            {
                code = "de";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("fr"))
            {
                code = "fr";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("it"))
            {
                code = "it";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("au"))
            {
                code = "au";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("nz"))
            {
                code = "nz";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("th"))
            {
                code = "th";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("id"))
            {
                code = "id";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("gb"))
            {
                code = "gb";
            }
            else if (currentLocale.getCountry().equalsIgnoreCase("ru"))
            {
                code = "ru";
            }
            else
            {
                // Countries not listed fall back to "us". The derived code is not saved, so it is
                // recomputed on each call until setRegion stores one.
                code = "us";
            }
        }
        return code;
    }

    public void setRegion(String region)
    {
        _prefs.edit().putString(PREF_KEY_REGION, region).apply();
    }

    public String getTopicLanguage()
    {
        String language = _prefs.getString(PREF_KEY_TOPIC_LANGUAGE, null);
        // Falls back to the device language code, such as "en", without saving it.
        return language!=null? language : Locale.getDefault().getLanguage();
    }

    public void setTopicLanguage(String language)
    {
        _prefs.edit().putString(PREF_KEY_TOPIC_LANGUAGE, language).apply();
    }

    public List<String> getTopicLanguages()
    {
        List<String> list = new ArrayList<>();
        Map<String, ?> prefs = _prefs.getAll();
        // Must match buildKey's format for ROOT_TOPIC.
        String prefix = PREF_KEY_DATA_PREFIX + "_" + ROOT_TOPIC;
        for (String key : prefs.keySet())
        {
            if (key.startsWith(prefix))
            {
                // The language is the text after the last underscore: PREF_KEY_DATA_topic_en gives
                // "en", but a node holding an underscore, such as zh_tw, gives only "tw".
                list.add(key.substring(key.lastIndexOf('_')+1));
            }
        }
        return list;
    }
}
