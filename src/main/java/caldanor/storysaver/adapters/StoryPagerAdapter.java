/*
 * Builds a single page for one story and keeps the preloader, video view and player it creates, so
 * the hosting screen can reach them through the getters. instantiateItem chooses image or video
 * mode. In video mode the preloader stays visible until the VideoView reports that it is prepared;
 * the player is then captured and playback starts. All getters return null before instantiateItem
 * runs, and getVideoView stays null for an image story.
 */
package caldanor.storysaver.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.imageloader.ImageLoader;
import com.instastor.R;

import caldanor.storysaver.crystalpreloaders.widgets.CrystalPreloader;
import caldanor.storysaver.download.StoryInfo;

/**
 * One page for one story: its video, with the preloader showing until the video is prepared, or
 * its image when the media URL is the " " that Story_shower stores for images.
 */
public class StoryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final StoryInfo story;
    private MediaPlayer player;
    private CrystalPreloader preloader;
    private VideoView videoView;

    public StoryPagerAdapter(Context context, StoryInfo story) {
        this.context = context;
        this.story = story;
    }

    @Override
    public int getCount() {
        // Exactly one page, so instantiateItem is only asked for position 0 and ignores it.
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.story_page, container, false);
        preloader = (CrystalPreloader) page.findViewById(R.id.page_progress);
        // Matches a single space exactly; any other value, even "", is handled as a video URL.
        if (story.getMediaUrl().equalsIgnoreCase(" ")) {
            ImageView imageView = (ImageView) page.findViewById(R.id.page_image);
            imageView.setVisibility(View.VISIBLE);
            preloader.setVisibility(View.INVISIBLE);
            new ImageLoader(context).displayImage(story.getThumbnailUrl(), imageView);
        } else {
            videoView = (VideoView) page.findViewById(R.id.page_video);
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // player is set only here, so it stays null for images and until the video is
                    // prepared.
                    player = mediaPlayer;
                    preloader.setVisibility(View.INVISIBLE);
                    videoView.start();
                }
            });
            // The listener is registered before the URI is set; setting the URI starts the
            // preparation that ends in onPrepared.
            videoView.setVideoURI(Uri.parse(story.getMediaUrl()));
        }
        // The inflated page is added to the container and also returned as the page's key object.
        container.addView(page);
        return page;
    }

    /** The video's player once it is prepared, else null. */
    public MediaPlayer getPlayer() {
        return player;
    }

    public CrystalPreloader getPreloader() {
        return preloader;
    }

    public VideoView getVideoView() {
        return videoView;
    }
}
