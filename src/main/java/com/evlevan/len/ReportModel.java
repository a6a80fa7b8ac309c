package com.evlevan.len;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.PropertyName;

/**
 * One report from the reports collection, mapped by Firestore. The reported post is fetched
 * afterwards and kept locally.
 */
public class ReportModel {
    private String id;
    private String postId;
    private String reason;
    private PostModel post;

    public ReportModel() {
    }

    @Exclude public String getId() { return id; }
    @Exclude public void setId(String id) { this.id = id; }
    @PropertyName("post_id") public String getPostId() { return postId; }
    @PropertyName("post_id") public void setPostId(String postId) { this.postId = postId; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    @Exclude public PostModel getPost() { return post; }
    @Exclude public void setPost(PostModel post) { this.post = post; }
}
