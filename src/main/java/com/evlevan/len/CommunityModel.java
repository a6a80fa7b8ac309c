/*
 * Plain holder for one community, filled field by field through setters rather than by Firestore's
 * mapper. The constructor leaves every field null, zero or false until a setter runs.
 */
package com.evlevan.len;

import java.util.List;

/**
 * One community, filled by hand from communities/{id}. "joined" is local: whether the signed-in
 * user is a member.
 */
public class CommunityModel {
    private String id;
    private String name;
    private String description;
    private String rules;
    private String iconUrl;
    private String createdBy;
    /**
     * Both counts stay 0 unless a setter is called, which is also what a document without them
     * amounts to.
     */
    private int memberCount;
    private int postCount;
    private List<String> moderators;
    /**
     * This is per-viewer state, not a stored field; the code that loads the list sets it for the
     * signed-in user.
     */
    private boolean joined;

    public CommunityModel() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public void setRules(String rules) { this.rules = rules; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public int getMemberCount() { return memberCount; }
    public void setMemberCount(int memberCount) { this.memberCount = memberCount; }
    public int getPostCount() { return postCount; }
    public void setPostCount(int postCount) { this.postCount = postCount; }
    public void setModerators(List<String> moderators) { this.moderators = moderators; }
    public boolean isJoined() { return joined; }
    public void setJoined(boolean joined) { this.joined = joined; }
}
