package com.evlevan.len;

import java.io.Serializable;

/**
 * One story from the stories collection, mapped by Firestore. It is Serializable because the
 * stories row hands the list to StoryViewActivity as an intent extra; timestamp is epoch ms.
 */
public class StoryModel implements Serializable {
    private String id;
    private String userId;
    private String username;
    private String userProfileImage;
    private String imageUrl;
    private long timestamp;

    public StoryModel() {
    }

    public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getUserProfileImage() { return userProfileImage; }
    public void setUserProfileImage(String userProfileImage) { this.userProfileImage = userProfileImage; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
