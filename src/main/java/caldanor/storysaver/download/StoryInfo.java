/*
 * Serializable record for one story entry, held as plain strings behind getters and setters. It
 * keeps the poster's user name and profile picture URL, plus the media URL, thumbnail URL, media
 * type, caption and timestamp. userName and profilePicUrl are package-private, as in StoryData.
 */
package caldanor.storysaver.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class StoryInfo implements Serializable {

    String userName;
    String profilePicUrl;
    private String mediaUrl;
    private String caption;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getProfilePicUrl() {
        return profilePicUrl;
    }
    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
    public String getMediaUrl() {
        return mediaUrl;
    }
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }
    /**
     * Starts empty for each instance and has no accessor, so only classes in this package reach
     * it.
     */
    ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
    private String thumbnailUrl ;

    public String getMediaType() {
        return mediaType;
    }
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    private String mediaType ;
    /**
     * Kept as a string; nothing here parses or checks its format.
     */
    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }



}
