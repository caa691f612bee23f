/*
 * Robolectric checks of the sign-in screen through helpers inherited from JobTest. A good sign-in
 * must store the name, picture address and a session cookie, close the screen and start the tray,
 * and later launches must skip to the tray. A refused one must show the server's own text and
 * store nothing.
 */
package caldanor.storysaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends JobTest {

    @Test
    public void signInSavesTheSessionAndOpensTheTray() throws Exception {
        LoginActivity login = signIn("alice", "alice-pass");
        assertEquals(FeedStories.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("alice", login.getSharedPreferences("USER_NAME", 0).getString("USER_NAME", null));
        // The server builds the picture address from the account number, here 101, followed by the
        // _p.jpg ending.
        assertEquals("https://i.instagram.com/media/101_p.jpg",
                login.getSharedPreferences("PROFILE_PICK_URL", 0).getString("PROFILE_PICK_URL", null));
        // The server issues sessionid as 16 random bytes in hex, so exactly 32 lowercase hex
        // digits are expected.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(login).getStringSet("PREF_COOKIES", null)
                .stream().anyMatch(cookie -> cookie.matches("sessionid=[0-9a-f]{32}")));

        // signed in already: straight on to the tray
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(FeedStories.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = signIn("alice", "wrong");
        // The refusal comes back after a network round trip, so the test polls until a toast
        // exists before it compares the text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password you entered is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("USER_NAME", 0).getString("USER_NAME", null));
    }
}
