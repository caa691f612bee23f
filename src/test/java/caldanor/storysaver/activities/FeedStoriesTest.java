/*
 * Drives the FeedStories screen after a real sign-in against the test server that JobTest starts,
 * and checks what the user sees: the tray rows, the empty view, search, the profile popup and the
 * rating dialog shown on Back. Most tests sign in afresh through feedOf, which waits until the
 * list is filled or the empty view appears. waitFor keeps running the main looper while background
 * requests finish. Several tests build a new FeedStories after changing shared preferences, which
 * persist across activities within one test.
 */
package caldanor.storysaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.instastor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FeedStoriesTest extends JobTest {

    /**
     * Reads each row's row_name text through the adapter, which in the tray holds the user name,
     * as StoryAdapter shows.
     */
    static List<String> rows(FeedStories feed) {
        return texts((ListView) feed.findViewById(R.id.feedstory_list), R.id.row_name);
    }

    @Test
    public void trayListsTheFollowedUsersWithStoriesButNotNew() throws Exception {
        FeedStories feed = feedOf("alice");
        // alice follows bob, carol, dave (no story) and "New!"
        assertEquals(List.of("bob", "carol"), rows(feed));
        assertEquals("alice", ((TextView) feed.findViewById(R.id.txt_toolbar)).getText().toString());
    }

    @Test
    public void emptyOrFailedTrayShowsTheNoUserView() throws Exception {
        // dave's tray has no stories, so the empty view and a toast show instead of a list.
        FeedStories empty = feedOf("dave");
        assertTrue(empty.findViewById(R.id.no_Userfound).isShown());
        assertEquals("No Data Found ", ShadowToast.getTextOfLatestToast());

        // a session the server does not know: the tray is refused
        PreferenceManager.getDefaultSharedPreferences(empty).edit().putStringSet("PREF_COOKIES", Set.of("sessionid=0")).commit();
        // The new screen reads the changed cookie; when the tray request is refused, no adapter is
        // set on the list.
        FeedStories refused = Robolectric.buildActivity(FeedStories.class).setup().get();
        waitFor(() -> refused.findViewById(R.id.no_Userfound).isShown());
        assertNull(((ListView) refused.findViewById(R.id.feedstory_list)).getAdapter());
    }

    @Test
    public void searchReplacesTheListWithTheUsersFound() throws Exception {
        FeedStories feed = feedOf("alice");
        // The found users replace the tray rows, and the search term goes into the toolbar title.
        search(feed, "A");
        assertEquals(List.of("alice", "carol", "dave"), rows(feed));
        assertEquals("A", ((TextView) feed.findViewById(R.id.txt_toolbar)).getText().toString());
    }

    @Test
    public void searchWhileTheTrayLoadsKeepsTheUsersFound() throws Exception {
        Intent tray = nextStarted(signIn("alice", "alice-pass"));
        List<Runnable> held = new ArrayList<Runnable>();
        // From here AsyncTasks are queued in held instead of run, so the test decides when they
        // run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FeedStories feed = open(FeedStories.class, tray);
        search(feed, "A");
        // the tray answers after the search
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The late tray answer must not overwrite the search results.
        assertEquals(List.of("alice", "carol", "dave"), rows(feed));
    }

    @Test
    public void searchTellsWhenThereIsNothingToSearchOrNoOneFoundOrNoNetwork() throws Exception {
        FeedStories feed = feedOf("alice");
        // With an empty box, clicking search asks for a term.
        feed.findViewById(R.id.search_button2).performClick();
        assertEquals("Please Enter Search User", ShadowToast.getTextOfLatestToast());

        SearchView searchView = feed.findViewById(R.id.search_view);
        searchView.setQuery("zz", false);
        feed.findViewById(R.id.search_button2).performClick();
        // No user matches "zz", so the empty view and the no-data toast appear.
        waitFor(() -> "No Data Found ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feed.findViewById(R.id.no_Userfound).isShown());
        // the term is used up by the search
        feed.findViewById(R.id.search_button2).performClick();
        assertEquals("Please Retype Search User", ShadowToast.getTextOfLatestToast());

        // HTTPS is pointed at a local proxy port with nothing behind it, so the search request
        // fails and the screen reports no connection.
        loseConnection();
        searchView.setQuery("bob", true);
        waitFor(() -> !feed.findViewById(R.id.upload_progress).isShown());
        assertEquals("Please Connect Internet...", ShadowToast.getTextOfLatestToast());
        // @After also runs reconnect after every test; calling it here restores the network for
        // the next step.
        reconnect();

        // With no active network, the toast is checked at once, with no waitFor: the screen
        // refuses before any request.
        shadowOf((ConnectivityManager) feed.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        searchView.setQuery("bob", true);
        assertEquals("Please Connect Internet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profilePopupShowsTheUserAndLogsOut() throws Exception {
        FeedStories feed = feedOf("alice");
        feed.findViewById(R.id.profile).performClick();
        // While the popup shows, the profile button's background is a bitmap; after dismiss it is
        // set back to the primary colour.
        assertTrue(feed.findViewById(R.id.profile).getBackground() instanceof BitmapDrawable);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("alice", ((TextView) popup.getContentView().findViewById(R.id.tv_nameprofile)).getText().toString());

        popup.dismiss();
        assertEquals(feed.getColor(R.color.colorPrimary), ((ColorDrawable) feed.findViewById(R.id.profile).getBackground()).getColor());

        popup.getContentView().findViewById(R.id.btn_logOut).performClick();
        Intent login = shadowOf(feed).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout opens sign-in in a new, cleared task, and the stored user name is gone.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertNull(feed.getSharedPreferences("USER_NAME", 0).getString("USER_NAME", null));
    }

    @Test
    public void backAsksForARatingAndFourStarsOpenTheStore() throws Exception {
        FeedStories feed = feedOf("alice");
        feed.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar1)).setRating(3.5f);
        assertEquals("market://details?id=com.instastor", shadowOf(feed).getNextStartedActivity().getDataString());
        assertTrue(feed.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(feed).getBoolean("locked", false));

        // no app takes the store link: the screen still closes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FeedStories again = Robolectric.buildActivity(FeedStories.class).setup().get();
        // locked is reset so that the new screen shows the dialog again.
        PreferenceManager.getDefaultSharedPreferences(again).edit().putBoolean("locked", false).commit();
        again.onBackPressed();
        ((RatingBar) ShadowAlertDialog.getLatestDialog().findViewById(R.id.ratingBar1)).setRating(5f);
        assertTrue(again.isFinishing());
    }

    @Test
    public void ratingRulesBelowFourStarsNotNowAndMaybeLater() throws Exception {
        FeedStories feed = feedOf("alice");
        feed.onBackPressed();
        ((RatingBar) ShadowAlertDialog.getLatestDialog().findViewById(R.id.ratingBar1)).setRating(3f);
        assertNull(shadowOf(feed).getNextStartedActivity());
        assertTrue(feed.isFinishing());

        FeedStories later = Robolectric.buildActivity(FeedStories.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(later).edit().putBoolean("locked", false).commit();
        later.onBackPressed();
        // Maybe later closes the screen without locking, so the dialog is asked again next time.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.maybelay).performClick();
        assertTrue(later.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(later).getBoolean("locked", false));

        FeedStories notNow = Robolectric.buildActivity(FeedStories.class).setup().get();
        notNow.onBackPressed();
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Not now sets locked.
        asked.findViewById(R.id.notInlay).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(notNow).getBoolean("locked", false));
        // locked: Back just leaves
        FeedStories locked = Robolectric.buildActivity(FeedStories.class).setup().get();
        locked.onBackPressed();
        assertTrue(locked.isFinishing());
        // No new dialog was shown: the latest is still the one from notNow.
        assertEquals(asked, ShadowAlertDialog.getLatestDialog());
    }
}
