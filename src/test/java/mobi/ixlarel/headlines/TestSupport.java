package mobi.ixlarel.headlines;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: data in the database stand-in, the app's start, waiting. */
public class TestSupport {

    /** A news response whose articles have these titles, each linking to baseUrl + "/a<i>". */
    public static String feed(String baseUrl, String... titles) throws Exception {
        JSONArray articles = new JSONArray();
        for (int i = 0; i < titles.length; i++) {
            articles.put(new JSONObject().put("title", titles[i]).put("description", "Description " + i)
                    .put("url", baseUrl + "/a" + i).put("urlToImage", baseUrl + "/img" + i + ".png")
                    .put("publishedAt", "2026-12-17T08:00:00Z").put("content", "Brief " + i + "… [+1234 chars]"));
        }
        return new JSONObject().put("status", "ok").put("articles", articles).toString();
    }

    public static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** Starts the app from its launcher intent and follows the splash screen to the main screen. */
    public static MainActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper, with real time for background threads, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
