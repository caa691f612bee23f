/*
 * Writes and reads the session across three SharedPreferences stores, and the user name alone
 * decides whether someone counts as signed in. commit writes synchronously, so a screen started
 * right after a write reads the new values.
 */
package caldanor.storysaver.session;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * The signed-in user, kept where the screens read it: the "USER_NAME" and "PROFILE_PICK_URL"
 * prefs files and the default prefs' "PREF_COOKIES".
 */
public class SessionManager {

    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    public void createLoginSession(String username, String profilePicUrl, Set<String> cookies) {
        context.getSharedPreferences("USER_NAME", 0).edit().putString("USER_NAME", username).commit();
        context.getSharedPreferences("PROFILE_PICK_URL", 0).edit().putString("PROFILE_PICK_URL", profilePicUrl).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("PREF_COOKIES", cookies).commit();
    }

    public boolean isLoggedIn() {
        // Only USER_NAME is checked, so a stored name with no cookies still counts as signed in.
        return getUsername() != null;
    }

    public String getUsername() {
        return context.getSharedPreferences("USER_NAME", 0).getString("USER_NAME", null);
    }

    public void logout() {
        // The two named files are cleared whole, but from the default prefs only the cookie key is
        // removed, so any other settings kept there remain.
        context.getSharedPreferences("USER_NAME", 0).edit().clear().commit();
        context.getSharedPreferences("PROFILE_PICK_URL", 0).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PREF_COOKIES").commit();
    }
}
