/*
 * Wraps an Android TextToSpeech bound to the engine named in GOOGLE_ENGINE and picks its voice
 * locale once the engine reports successful initialisation. A stored "language,country" voice
 * preference wins. Otherwise the constructor's locale is used, and failing that getValidLocale,
 * which reads a second stored preference and then the device default. speak replaces anything
 * queued, and an utterance progress listener keeps the speaking flag in step with the engine.
 * destroy releases the engine.
 */
package mobi.ixlarel.library.speech.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Locale;

import mobi.ixlarel.library.speech.R;

public class Speech {

    public static final String GOOGLE_ENGINE = "com.google.android.tts";
    private Context _context;
    private TextToSpeech _tts = null;
    /**
     * Written by the progress listener callbacks and by stop, and read by isSpeaking; volatile so
     * a reader on another thread sees the latest value.
     */
    private volatile boolean _isSpeaking = false;
    private Locale _locale = null;
    public static final String PREF_KEY_PREFERER_LOCALE = "PREF_KEY_PREFERER_LOCALE";

    public boolean isSpeaking() {
        return this._isSpeaking;
    }

    public Speech(Context context) {
        this(context, null);
    }

    public Speech(Context context, final Locale inLocale) {
        this._context = context;
        this._tts = new TextToSpeech(_context,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {

                            // The listener is registered only when initialisation succeeds; on
                            // failure the flag never becomes true.
                            _tts.setOnUtteranceProgressListener(_utteranceProgressListener);

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
                            String localePref = sharedPreferences.getString(_context.getString(R.string.pref_key_alert_voice_language), null);

                            if (localePref == null) {
                                // With no stored voice preference and no locale passed,
                                // getValidLocale may return null, and then the engine keeps its
                                // own language.
                                _locale = (inLocale != null) ? inLocale : getValidLocale();
                                if (_locale != null) {
                                    _tts.setLanguage(_locale);
                                }

                            } else {
                                // Stored as "language,country"
                                _locale = new Locale(localePref.split(",")[0], localePref.split(",")[1]);
                                _tts.setLanguage(_locale);
                            }
                        }
                    }
                }, GOOGLE_ENGINE);
    }

    /**
     * Returns null when the preference is absent and either the device language is not one of
     * those listed or the engine reports it unavailable. For example, a fr_FR default with no
     * preference yields null.
     */
    private Locale getValidLocale() {

        Locale defaultLocale = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this._context);
        String localePref = sharedPreferences.getString(PREF_KEY_PREFERER_LOCALE, null);

        if (localePref == null) {

            if (Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("zh")
                    || Locale.getDefault().getLanguage().equals("yue") || Locale.getDefault().getCountry().equals("HK")) {

                // isLanguageAvailable needs an initialised engine, which holds because this runs
                // from onInit.
                int ret = this._tts.isLanguageAvailable(Locale.getDefault());
                if (ret == TextToSpeech.LANG_AVAILABLE || ret == TextToSpeech.LANG_COUNTRY_AVAILABLE || ret == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                    defaultLocale = Locale.getDefault();
                }
            }

        } else {
            defaultLocale = new Locale(localePref.split(",")[0], localePref.split(",")[1]);
        }

        return defaultLocale;
    }

    public void setLanguage(Locale locale) {
        this._locale = locale;
        this._tts.setLanguage(locale);
    }

    @SuppressWarnings("deprecation")
    public void speak(String text) {
        HashMap<String, String> params = new HashMap<>();
        // Every utterance shares one id, so listener callbacks cannot tell utterances apart.
        // QUEUE_FLUSH drops pending text, so only the newest one plays.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
        _tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    public void speak(String text, Locale locale) {
        // Changes the engine language without updating _locale.
        this._tts.setLanguage(locale);
        this.speak(text);
    }

    public void stop() {
        // Cleared directly instead of waiting for a listener callback after stopping.
        this._isSpeaking = false;
        this._tts.stop();
    }

    /**
     * Sets the flag true on start and false on done or error, whatever the utterance id.
     */
    UtteranceProgressListener _utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            _isSpeaking = true;
        }

        @Override
        public void onError(String utteranceId) {
            _isSpeaking = false;
        }

        @Override
        public void onDone(String utteranceId) {
            _isSpeaking = false;
        }
    };

    /**
     * Releases the engine; after this the object should not be asked to speak.
     */
    public void destroy() {
        this._tts.shutdown();
    }
}
