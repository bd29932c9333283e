package garritra.com.osiris.config;

import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.os.ConfigurationCompat;

import garritra.com.osiris.R;

import java.net.URLDecoder;

public class AppUtils {
    public static String passwordExpiredKey = "iSPasswordExpired_KEY";
    public static String sessionIdKey = "sessionId";
    public static String LOGIN_CONTENT = "login";
    public static String LOGOUT_CONTENT = "logout";
    public static String LANGUAGE_CONTENT = "language";

    /**
     * Decodes a URL-encoded string
     *
     * @param response - string to be decoded
     * @return returns the decoded string, or the input if decoding fails
     */
    public static String decodeUrl(String response) {

        // On any decoding failure the input is returned unchanged. Note that URLDecoder also turns
        // '+' into a space.
        try {
            response = URLDecoder.decode(response, "UTF-8");
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Hide the view whenever keyboard is shown.
     *
     * @param webView   WebView (not used).
     * @param rootLayout Whole view.
     * @param view      View which is to be hidden or shown on keyboard toggled.
     * @param bottomNav Image whose visibility decides whether the view is shown again.
     */
    public static void hideViewWhenKeyboardShown(final WebView webView, final RelativeLayout rootLayout,
                                                 final View view, final ImageView bottomNav) {

        // Each call adds another global layout listener, and none is ever removed.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // The keypad height is the root view height minus the bottom of the
                        // visible frame. For example, with a 2000 px root view, anything above 300
                        // px is treated as a keypad.
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootLayout.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device
                        // button.
                        // if keypad is shown, the r.bottom is smaller than that
                        // before.
                        int keypadHeight = screenHeight - r.bottom;

                        // 0.15 ratio is perhaps enough to determine keypad
                        // height.
                        if (keypadHeight > screenHeight * 0.15) {
                            view.setVisibility(View.GONE);
                        } else {

                            // Restoring is delayed by 100 ms. The view comes back only when
                            // bottomNav is not visible; otherwise it stays hidden.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    view.setVisibility(bottomNav.getVisibility() == View.VISIBLE ? View.GONE
                                            : View.VISIBLE);

                                }
                            }, 100);

                        }
                    }
                });
    }

    // Hides the soft keyboard shown for the given view
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * It will return the all the languagecode used in app.
     *
     * @param context : type Context
     */
    public static String[] getLanguageCodes(Context context) {
        return context.getResources().getStringArray(
                R.array.language_code);
    }

    /**
     * It will return list of all language name used in app.
     *
     * @param context type : Context
     */
    public static String[] getLanguageNames(Context context) {
        return context.getResources().getStringArray(R.array.language);
    }

    /**
     * It will return device current language.
     *
     * @param context type : Context
     * @return String
     */
    public static String getCurrentLanguage(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0)
                .getLanguage();
    }

    /**
     * It will return code for app built-in language on the basis of device default language(match both language).
     * if its not match then an empty string is returned.
     */
    public static String getMatchingLanguage(Context context) {
        String[] list = getLanguageCodes(context);
        // Prepending "" turns a null language into the text "null" rather than throwing. The match
        // is exact and case-sensitive against the language_code array. The first match wins, and
        // the result is empty when none matches.
        String deviceLanguage = "" + getCurrentLanguage(context);
        String matchingLanguage = "";
        for (String language : list) {
            if (deviceLanguage.equals(language)) {
                matchingLanguage = language;
                break;
            }
        }
        return matchingLanguage;
    }

    // Plays the given sound if sound effects are enabled
    public static void playSound(AppPreferences preferences, SoundPool soundPool, int soundId) {
        // A null soundPool or disabled effects make this a no-op. Play uses full left and right
        // volume, priority 0, no loop and normal rate. Exceptions are logged and swallowed.
        if (preferences.isSoundEffectEnabled()) {
            if (soundPool != null) {
                try {
                    soundPool.play(soundId, 1, 1, 0, 0, 1.0f);
                } catch (Exception e) {
                    Log.d("Exception", "" + e.getMessage());
                }
            }
        }
    }

}
