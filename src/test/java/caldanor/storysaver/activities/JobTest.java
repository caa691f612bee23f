package caldanor.storysaver.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import caldanor.storysaver.session.network.ApiClient;

import com.instastor.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's screens as a user goes through them, against the stand-in server in stubs/server,
 * which runs in its own process (started here once unless one is listening already).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    @BeforeClass
    public static void startServer() throws Exception {
        if (serverListening()) {
            return;
        }
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandInServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !serverListening(); i++) {
            Thread.sleep(100);
        }
    }

    /** The app's requests go to a proxy that is not there, and its open connections close, as when the connection is lost. */
    static void loseConnection() throws Exception {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        ((OkHttpClient) client.get(null)).connectionPool().evictAll();
    }

    @After
    public void reconnect() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static boolean serverListening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until done holds, while background work goes on. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The activity that from started next, once it has started one. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Signs in and opens the tray that sign-in leads to, once its list is filled. */
    static FeedStories feedOf(String username) throws InterruptedException {
        FeedStories feed = open(FeedStories.class, nextStarted(signIn(username, username + "-pass")));
        ListView list = feed.findViewById(R.id.feedstory_list);
        waitFor(() -> list.getAdapter() != null || feed.findViewById(R.id.no_Userfound).isShown());
        return feed;
    }

    /** Submits term in the tray's search box and waits for the search to end. */
    static void search(FeedStories feed, String term) throws InterruptedException {
        ((SearchView) feed.findViewById(R.id.search_view)).setQuery(term, true);
        waitFor(() -> !feed.findViewById(R.id.upload_progress).isShown());
    }

    /** The text of each row's view textId, as the adapter shows it. */
    static List<String> texts(AdapterView<?> view, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            texts.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Opens the stories of the tray's or search's row, once its grid is filled. */
    static Story_shower storiesOf(FeedStories feed, int row) throws InterruptedException {
        ListView list = feed.findViewById(R.id.feedstory_list);
        list.performItemClick(null, row, row);
        Story_shower stories = open(Story_shower.class, nextStarted(feed));
        waitFor(() -> ((GridView) stories.findViewById(R.id.grid)).getAdapter() != null);
        return stories;
    }

    static Intent clickCell(Story_shower stories, int cell) {
        GridView grid = stories.findViewById(R.id.grid);
        grid.performItemClick(null, cell, cell);
        return shadowOf(stories).getNextStartedActivity();
    }

    /** Mounted external storage with room to spare, writable by the app. */
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return root;
    }

    static void installInstagram() throws Exception {
        ComponentName main = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The request code that asked for storage permission, taking the request off the started activities. */
    static int permissionRequest(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
