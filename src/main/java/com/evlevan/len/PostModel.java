/*
 * Holds one post for display. The thirteen constructor values are fixed except likes and comments,
 * which have setters so the counts can change after construction. The optional groups (Spotify
 * link, code parts, community and moderation state) use plain setters, with has/is checks that
 * return false for null, empty or unmatched strings.
 */
package com.evlevan.len;

/**
 * One post as the feed, profile, search and admin screens show it. Built by hand from a posts
 * document; the constructor takes the fields every screen reads, the setters the optional ones.
 */
public class PostModel {
    private final String id;
    private final String imageUrl;
    private final String videoUrl;
    private final String title;
    private final String description;
    private final String category;
    private final String uploaderName;
    private final String uploaderId;
    private final String uploaderAvatar;
    private int likes;
    private int comments;
    /**
     * Only a long is kept, so the caller converts the stored time before constructing the object.
     */
    private final long createdAt;
    private final String type;

    /**
     * This class only stores and returns hotScore; it never computes it.
     */
    private double hotScore;
    private int uploaderLevel;
    private boolean anonymous;
    /**
     * mine is set by the screen that builds the list and is never derived from uploaderId here.
     */
    private boolean mine;
    private String spotifyUrl;
    private String codeHtml;
    private String codeCss;
    private String codeJs;
    private String communityId;
    private String communityName;
    private String communityIcon;
    private String status;
    private String removalReason;
    private String appealStatus;
    private int moderationVoterCount;

    public PostModel(String id, String imageUrl, String videoUrl, String title, String description, String category,
                     String uploaderName, String uploaderId, String uploaderAvatar, int likes, int comments,
                     long createdAt, String type) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.title = title;
        this.description = description;
        this.category = category;
        this.uploaderName = uploaderName;
        this.uploaderId = uploaderId;
        this.uploaderAvatar = uploaderAvatar;
        this.likes = likes;
        this.comments = comments;
        this.createdAt = createdAt;
        this.type = type;
    }

    public String getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getVideoUrl() { return videoUrl; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public String getUploaderName() { return uploaderName; }
    public String getUploaderId() { return uploaderId; }
    public String getUploaderAvatar() { return uploaderAvatar; }
    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }
    public int getComments() { return comments; }
    public void setComments(int comments) { this.comments = comments; }
    public long getCreatedAt() { return createdAt; }
    public String getType() { return type; }

    public double getHotScore() { return hotScore; }
    public void setHotScore(double hotScore) { this.hotScore = hotScore; }
    public void setUploaderLevel(int uploaderLevel) { this.uploaderLevel = uploaderLevel; }
    public boolean isAnonymous() { return anonymous; }
    public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }
    public boolean isMine() { return mine; }
    public void setMine(boolean mine) { this.mine = mine; }

    public String getSpotifyUrl() { return spotifyUrl; }
    public void setSpotifyUrl(String spotifyUrl) { this.spotifyUrl = spotifyUrl; }
    /**
     * Returns false for both null and "", so callers need not check both.
     */
    public boolean hasSpotify() { return spotifyUrl != null && !spotifyUrl.isEmpty(); }

    public String getCodeHtml() { return codeHtml; }
    public void setCodeHtml(String codeHtml) { this.codeHtml = codeHtml; }
    public String getCodeCss() { return codeCss; }
    public void setCodeCss(String codeCss) { this.codeCss = codeCss; }
    public String getCodeJs() { return codeJs; }
    public void setCodeJs(String codeJs) { this.codeJs = codeJs; }
    /**
     * Blank means null or whitespace only. For example, html "  ", css null and js "x" gives true
     * because of js alone.
     */
    public boolean hasCode() { return !isBlank(codeHtml) || !isBlank(codeCss) || !isBlank(codeJs); }

    public String getCommunityId() { return communityId; }
    public void setCommunityId(String communityId) { this.communityId = communityId; }
    public String getCommunityName() { return communityName; }
    public void setCommunityName(String communityName) { this.communityName = communityName; }
    public String getCommunityIcon() { return communityIcon; }
    public void setCommunityIcon(String communityIcon) { this.communityIcon = communityIcon; }
    /**
     * Unlike hasCode, an id made only of spaces still counts, because only null and empty are
     * tested.
     */
    public boolean hasCommunity() { return communityId != null && !communityId.isEmpty(); }

    public void setStatus(String status) { this.status = status; }
    /**
     * The constant comes first in the comparison, so a null status gives false instead of
     * throwing.
     */
    public boolean isRemoved() { return "removed".equals(status); }
    public String getRemovalReason() { return removalReason; }
    public void setRemovalReason(String removalReason) { this.removalReason = removalReason; }
    public void setAppealStatus(String appealStatus) { this.appealStatus = appealStatus; }
    /**
     * Pending and rejected are separate checks; any other or null appealStatus makes both return
     * false.
     */
    public boolean hasPendingAppeal() { return "pending".equals(appealStatus); }
    public boolean isAppealRejected() { return "rejected".equals(appealStatus); }
    public int getModerationVoterCount() { return moderationVoterCount; }
    public void setModerationVoterCount(int moderationVoterCount) { this.moderationVoterCount = moderationVoterCount; }

    /**
     * trim removes every character up to U+0020, so tabs and newlines also count as blank.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
