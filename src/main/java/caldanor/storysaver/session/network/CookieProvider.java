package caldanor.storysaver.session.network;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;

public class CookieProvider {

    /**
     * The session cookie ("sessionid=...") saved at sign-in, or an empty string when there is
     * none.
     */
    public static String getCookie(Context context) {
        for (String cookie : PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("PREF_COOKIES", new HashSet<String>())) {
            if (cookie.startsWith("sessionid=")) {
                return cookie;
            }
        }
        return "";
    }
}
