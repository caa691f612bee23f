/*
 * Each test opens bob's video story through the inherited feed helpers and drives one button. It
 * then waits for the asynchronous work to show up as a toast, a started intent or a closed dialog,
 * and checks files on the real disk under the folder storage() returns. Byte counts are compared
 * with the clip the server sends, and saveAs wraps the name dialog that the save tests share.
 */
package caldanor.storysaver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.instastor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class Single_storyshowerTest extends JobTest {

    /**
     * Read from the clip file the server returns for every video, relative to the working
     * directory, so tests must run from the project root; a missing file gives 0.
     */
    static final long CLIP_SIZE = new File("stubs/server/clip.mp4").length();

    /** bob's video story, the grid's second cell. */
    static Single_storyshower bobsVideo() throws Exception {
        // Signs in as alice, takes the first tray user, bob, and opens this screen with the intent
        // that grid cell 1 starts.
        return open(Single_storyshower.class, clickCell(storiesOf(feedOf("alice"), 0), 1));
    }

    /** Saves through the save dialog under name (or the offered one when null); returns the offered name. */
    static String saveAs(Single_storyshower video, String name) {
        // Callers run storage() first; in the permission test, which does not, this same click
        // asks for storage permission with code 1.
        video.findViewById(R.id.download).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_name);
        // The offered text is read before any overwrite so callers can check it; when name is
        // null, it is also the name saved.
        String offered = field.getText().toString();
        if (name != null) {
            field.setText(name);
        }
        dialog.findViewById(R.id.save).performClick();
        return offered;
    }

    @Test
    public void videoStoryPlaysInThePagerAndCancelReturnsItsPosition() throws Exception {
        Single_storyshower video = bobsVideo();
        // The pager's first child is the page for the opened story, and its VideoView must be
        // visible and set to the story's mp4 address.
        VideoView page = ((ViewGroup) video.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.page_video);
        assertTrue(page.isShown());
        assertEquals("https://i.instagram.com/media/5002_n.mp4", shadowOf(page).getVideoURIString());
        assertEquals("bob", ((TextView) video.findViewById(R.id.tv_single_user)).getText().toString());

        video.findViewById(R.id.iv_cancel).performClick();
        // Cancel finishes with result code 100 and pager position 1 under current_pos; the -1
        // default would show the extra is missing.
        assertEquals(100, shadowOf(video).getResultCode());
        assertEquals(1, shadowOf(video).getResultIntent().getIntExtra("current_pos", -1));
        assertTrue(video.isFinishing());
    }

    @Test
    public void eachActionAsksForStoragePermissionWithItsOwnCode() throws Exception {
        Single_storyshower video = bobsVideo();
        video.findViewById(R.id.download).performClick();
        // Each code is read right after its own click, so the three buttons must use distinct
        // codes 1, 2 and 3.
        assertEquals(1, permissionRequest(video));
        video.findViewById(R.id.share).performClick();
        assertEquals(2, permissionRequest(video));
        video.findViewById(R.id.repost).performClick();
        assertEquals(3, permissionRequest(video));
    }

    @Test
    public void saveDownloadsUnderTheGivenNameAndSaysWhere() throws Exception {
        Single_storyshower video = bobsVideo();
        File root = storage();
        // The offered name is bob_ followed by a number from 10 to 99, for example bob_42; the
        // typed name mine then replaces it.
        assertTrue(saveAs(video, "mine").matches("bob_[1-9][0-9]"));
        File saved = new File(root, "Insta Story Downloader/mine.mp4");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast gives the full path: the storage root, the app folder and the typed name with
        // the video's .mp4 ending.
        assertEquals("file saved as " + saved, ShadowToast.getTextOfLatestToast());
        assertEquals(CLIP_SIZE, saved.length());
    }

    @Test
    public void saveWithoutExternalStorageSaysSo() throws Exception {
        Single_storyshower video = bobsVideo();
        storage();
        // Set after storage(), so this removed state is the one in force when the save runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        saveAs(video, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(video.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveThatCannotBeWrittenKeepsNoFileAndDoesNotSaySaved() throws Exception {
        Single_storyshower video = bobsVideo();
        File folder = new File(storage(), "Insta Story Downloader");
        folder.mkdirs();
        // a full disk: every write fails
        Path mine = Files.createSymbolicLink(new File(folder, "mine.mp4").toPath(), Paths.get("/dev/full"));
        saveAs(video, "mine");
        // Right after the click, the newest dialog is the save's progress dialog; its closing
        // marks the end of the attempt, since no toast is expected.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // NOFOLLOW_LINKS tests the link itself, so this checks that the failed save removed its
        // file entry, not whether /dev/full exists.
        assertFalse(Files.exists(mine, LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void savingUnderTheNameShareSendsTheFileOn() throws Exception {
        Single_storyshower video = bobsVideo();
        File root = storage();
        saveAs(video, "share");
        // The name share makes the save send the file on with no package set, so any app that
        // accepts ACTION_SEND may take it.
        Intent sent = nextStarted(video);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNull(sent.getPackage());
        assertEquals(Uri.fromFile(new File(root, "Insta Story Downloader/share.mp4")), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareDownloadsTheVideoAndSendsItOnThenSendsTheSavedCopy() throws Exception {
        Single_storyshower video = bobsVideo();
        // Share saves under the media file's own name, 5002_n.mp4, without going through the name
        // dialog.
        File saved = new File(storage(), "Insta Story Downloader/5002_n.mp4");
        installInstagram();
        video.findViewById(R.id.share).performClick();
        Intent sent = nextStarted(video);
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(CLIP_SIZE, saved.length());
        assertEquals("@StorySaver_app", clipboard());

        video.findViewById(R.id.share).performClick();
        // The second click must send the same saved file, this time with no package set.
        Intent again = shadowOf(video).getNextStartedActivity();
        assertNull(again.getPackage());
        assertEquals("video/*", again.getType());
        assertEquals(Uri.fromFile(saved), again.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void repostReencodesTheVideoToASquareForInstagram() throws Exception {
        Single_storyshower video = bobsVideo();
        File root = storage();
        installInstagram();
        PreferenceManager.getDefaultSharedPreferences(video).edit().putBoolean("use_ffmpeg", true).commit();
        File ffmpeg = new File(video.getDir("ffmpegDir", 0), "ffmpeg_arm7");
        // The app's private ffmpegDir folder must hold ffmpeg_arm7. Linking that name to the
        // host's ffmpeg lets the conversion run on the test machine, which needs ffmpeg and
        // ffprobe installed.
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));

        video.findViewById(R.id.repost).performClick();
        Intent sent = nextStarted(video);
        File converted = new File(root, "Repost/test.mp4");
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals(Uri.fromFile(converted), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // After a successful conversion the downloaded original must be gone, leaving only
        // Repost/test.mp4.
        assertFalse(new File(root, "Insta Story Downloader/5002_n.mp4").exists());
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height",
                "-of", "csv=p=0", converted.getPath()).start();
        // With csv=p=0, ffprobe prints each stream's width and height on one line; the first line
        // must read 640,640, a square.
        assertEquals("640,640", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
    }

    @Test
    public void repostWhenTheConversionFailsHandsOnTheDownload() throws Exception {
        Single_storyshower video = bobsVideo();
        File saved = new File(storage(), "Insta Story Downloader/5002_n.mp4");
        installInstagram();
        // no converter binary in the app's folder
        PreferenceManager.getDefaultSharedPreferences(video).edit().putBoolean("use_ffmpeg", true).commit();
        video.findViewById(R.id.repost).performClick();
        Intent sent = nextStarted(video);
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(CLIP_SIZE, saved.length());
    }

    @Test
    public void repostHandsOnTheDownloadOrTheSavedCopy() throws Exception {
        Single_storyshower video = bobsVideo();
        File saved = new File(storage(), "Insta Story Downloader/5002_n.mp4");
        video.findViewById(R.id.repost).performClick();
        // no Instagram: its store page
        assertEquals("market://details?id=com.instagram.android", nextStarted(video).getDataString());
        // The video is downloaded even without Instagram, and the second click, after installing
        // it, sends that same file.
        assertEquals(CLIP_SIZE, saved.length());

        installInstagram();
        video.findViewById(R.id.repost).performClick();
        Intent sent = shadowOf(video).getNextStartedActivity();
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
