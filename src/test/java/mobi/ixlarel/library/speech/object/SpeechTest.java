/*
 * Tests Speech against Robolectric's TextToSpeech shadow: which voice language it chooses, and
 * whether speaking, switching language, stopping and shutting down reach the engine. Each test
 * builds a Speech and then completes its engine's start by hand, so later calls and checks see a
 * started engine. Speaking state is driven by firing the shadow's utterance progress callbacks
 * directly.
 */
package mobi.ixlarel.library.speech.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import mobi.ixlarel.library.speech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    /** The engine of the Speech made last, after it has finished its start. */
    private ShadowTextToSpeech started() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Fires the listener that Speech registered, with SUCCESS, so the test sees Speech after a
        // successful engine start.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void voiceLanguageIsTheGivenLocaleUnlessOneIsSaved() {
        new Speech(_context, Locale.JAPAN);
        // With no saved preference, the engine takes the locale passed to the constructor.
        assertEquals(Locale.JAPAN, started().getCurrentLanguage());

        // The saved voice language is stored as language and country joined by a comma; here it
        // overrides the Japan locale given below.
        PreferenceManager.getDefaultSharedPreferences(_context).edit()
                .putString(_context.getString(R.string.pref_key_alert_voice_language), "zh,HK").apply();
        new Speech(_context, Locale.JAPAN);
        assertEquals(new Locale("zh", "HK"), started().getCurrentLanguage());
    }

    @Test
    public void callsReachTheEngine() {
        Speech speech = new Speech(_context, Locale.US);
        ShadowTextToSpeech tts = started();

        speech.speak("Good morning");
        assertEquals("Good morning", tts.getLastSpokenText());
        // The test raises progress events itself; isSpeaking follows them and not the speak call.
        tts.getUtteranceProgressListener().onStart("UniqueID");
        assertTrue(speech.isSpeaking());
        tts.getUtteranceProgressListener().onDone("UniqueID");
        assertFalse(speech.isSpeaking());

        // Speaking with a locale switches the engine to that language before the text is spoken.
        speech.speak("Bonjour", Locale.FRANCE);
        assertEquals(Locale.FRANCE, tts.getCurrentLanguage());
        assertEquals("Bonjour", tts.getLastSpokenText());
        speech.setLanguage(Locale.GERMANY);
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());

        // Marks speech as started again so the test can check that stop clears the speaking state
        // without any onDone event.
        tts.getUtteranceProgressListener().onStart("UniqueID");
        speech.stop();
        assertTrue(tts.isStopped());
        assertFalse(speech.isSpeaking());
        // destroy shuts the engine down; the shadow records this as isShutdown.
        speech.destroy();
        assertTrue(tts.isShutdown());
    }
}
