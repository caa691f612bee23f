/*
 * Each test signs in as alice through inherited helpers, opens a tray or search entry's grid and
 * reads it back. Ages, sizes and names come from the server's data. The last test follows an image
 * cell into the repost screen and on to the intent sent to Instagram.
 */
package caldanor.storysaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.instastor.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Story_showerTest extends JobTest {

    static List<String> captions(Story_shower stories) {
        // Collects each cell's caption in grid order, so the order is part of every comparison.
        return texts((GridView) stories.findViewById(R.id.grid), R.id.grid_caption);
    }

    @Test
    public void gridShowsTheUsersStoriesNewestFirstWithTheirAge() throws Exception {
        FeedStories feed = feedOf("alice");
        // In alice's tray, entry 0 is bob and entry 1 is carol.
        Story_shower bob = storiesOf(feed, 0);
        assertEquals("bob's Stories", ((Toolbar) bob.findViewById(R.id.toolbar)).getTitle().toString());
        // bob's stories are 1, 30 and 300 minutes old
        assertEquals(List.of("Few moments ago", "30 Minutes ago", "5 Hours ago"), captions(bob));
        // carol's one live story is 90 minutes old: between one and two hours, rounded
        assertEquals(List.of("2 Hours ago"), captions(storiesOf(feed, 1)));
    }

    @Test
    public void userWithNoStoriesShowsTheNoStoryLayout() throws Exception {
        FeedStories feed = feedOf("alice");
        // After the search, entry 0 of the list is dave, who has no live stories.
        search(feed, "dave");
        Story_shower dave = storiesOf(feed, 0);
        assertTrue(dave.findViewById(R.id.no_storyfound).isShown());
        assertEquals(0, ((GridView) dave.findViewById(R.id.grid)).getAdapter().getCount());
    }

    @Test
    public void lostConnectionEndsTheLoadingAndSaysSo() throws Exception {
        FeedStories feed = feedOf("alice");
        // The connection is cut after the feed has loaded but before the row is clicked, so only
        // the stories request fails.
        loseConnection();
        ((ListView) feed.findViewById(R.id.feedstory_list)).performItemClick(null, 0, 0);
        Story_shower bob = open(Story_shower.class, nextStarted(feed));
        // The progress view hiding marks the end of the failed load; only then is the toast read.
        waitFor(() -> !bob.findViewById(R.id.upload_progress).isShown());
        assertEquals("Stories could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageStoryOpensRepostWhichSavesItAndHandsItToInstagram() throws Exception {
        Intent image = clickCell(storiesOf(feedOf("alice"), 0), 0);
        assertEquals(Repost.class.getName(), image.getComponent().getClassName());
        assertEquals("https://i.instagram.com/media/5003_n.jpg", image.getStringExtra("url"));
        // The sizes travel as strings, and the width uses the key widht exactly as spelled; both
        // come from the image's 640 by 1136 candidate.
        assertEquals("1136", image.getStringExtra("height"));
        assertEquals("640", image.getStringExtra("widht"));
        Repost repost = open(Repost.class, image);
        assertEquals("bob", ((TextView) repost.findViewById(R.id.repost_user_name)).getText().toString());

        repost.findViewById(R.id.repost).performClick();
        // Before storage() is called, the first repost click only asks for permission, with the
        // same code 3 as on the video screen.
        assertEquals(3, permissionRequest(repost));

        File saved = new File(storage(), "Insta Story Downloader/5003_n.jpg");
        installInstagram();
        repost.findViewById(R.id.repost).performClick();
        Intent sent = nextStarted(repost);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only a non-empty file is required, since the server encodes the image bytes on each
        // request and they have no fixed size.
        assertTrue(saved.length() > 0);
        assertEquals("@StorySaver_app", clipboard());
    }
}
