/*
 * Carries one comment between Firestore and the screens. The no-argument constructor and the bean
 * getters and setters let Firestore build and store it. The nine-argument constructor fills the
 * text, author, timestamp and reply fields by hand and leaves likes, level and anonymity at their
 * defaults.
 */
package com.evlevan.len;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Exclude;

/**
 * One comment under posts/{postId}/comments. Firestore maps it by its bean properties; the
 * document id and the local "mine" mark are not stored.
 */
public class CommentModel {
    /**
     * Because both accessors are excluded, Firestore's mapper neither writes nor fills this field,
     * so the reading code has to set it from the snapshot.
     */
    private String id;
    private String userId;
    private String userName;
    private String userProfileUrl;
    private String commentText;
    private Timestamp timestamp;
    /**
     * The three reply fields hold the answered comment's id, author name and text on the reply
     * itself; each stays null when the constructor is given null for it.
     */
    private String replyToId;
    private String replyToName;
    private String replyToText;
    /**
     * The primitive fields default to 0 and false when the constructor leaves them out or a stored
     * document lacks them.
     */
    private int likes;
    private int userLevel;
    private boolean anonymous;
    private boolean mine;

    /**
     * Firestore's toObject needs this constructor: it creates an empty object and then fills it
     * through the setters.
     */
    public CommentModel() {
    }

    public CommentModel(String id, String userId, String userName, String userProfileUrl, String commentText,
                        Timestamp timestamp, String replyToId, String replyToName, String replyToText) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.userProfileUrl = userProfileUrl;
        this.commentText = commentText;
        this.timestamp = timestamp;
        this.replyToId = replyToId;
        this.replyToName = replyToName;
        this.replyToText = replyToText;
    }

    @Exclude public String getId() { return id; }
    @Exclude public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserProfileUrl() { return userProfileUrl; }
    public void setUserProfileUrl(String userProfileUrl) { this.userProfileUrl = userProfileUrl; }
    public String getCommentText() { return commentText; }
    public void setCommentText(String commentText) { this.commentText = commentText; }
    public Timestamp getTimestamp() { return timestamp; }
    public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }
    public String getReplyToId() { return replyToId; }
    public void setReplyToId(String replyToId) { this.replyToId = replyToId; }
    public String getReplyToName() { return replyToName; }
    public void setReplyToName(String replyToName) { this.replyToName = replyToName; }
    public String getReplyToText() { return replyToText; }
    public void setReplyToText(String replyToText) { this.replyToText = replyToText; }
    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }
    public int getUserLevel() { return userLevel; }
    public void setUserLevel(int userLevel) { this.userLevel = userLevel; }
    public boolean isAnonymous() { return anonymous; }
    public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
    /**
     * This is per-viewer state that the reading code sets. Being excluded, it is lost on any round
     * trip through Firestore.
     */
    @Exclude public boolean isMine() { return mine; }
    @Exclude public void setMine(boolean mine) { this.mine = mine; }
}
