/*
 * Serializable holder for one story item: its media URL, thumbnail URL and caption, each behind a
 * getter and setter. mediaUrl and thumbnailUrl are package-private, so code in this package can
 * also read them directly.
 */
package caldanor.storysaver.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class StoryData implements Serializable {

    String mediaUrl, thumbnailUrl;
    private String caption ;

    public String getMediaUrl() {
        return mediaUrl;
    }
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
    /**
     * Starts empty for each instance. Its HashMap entries are serialized along with the object.
     */
    ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();

    public String getCaption() {
        return caption;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }


}
