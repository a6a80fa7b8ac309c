/*
 * Opens one post by the id passed as post_id, fetches its Firestore document and shows it through
 * HomeFeedAdapter in detail mode inside a one-item list. A missing id, a missing document, a
 * failed read, or a removed post seen by anyone but its uploader all end in the not-found view.
 * parsePost turns a post document into a PostModel, giving defaults for absent fields. Video
 * playback is handed to the adapter on each scroll and after loading, paused on pause and released
 * on destroy.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Gönderi detayı: Bir gönderiye tıklayınca açılır.
 * Aynı HomeFeedAdapter'ı detailMode=true ile kullanır.
 * Ekstras: post_id
 */
public class PostDetailActivity extends AppCompatActivity {

    private RecyclerView rvPostDetail;
    private ProgressBar progressDetail;
    private TextView tvNotFound;
    private HomeFeedAdapter adapter;
    /**
     * The adapter's backing list, which holds at most the one loaded post.
     */
    private final List<PostModel> singlePost = new ArrayList<>();
    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // Status bar siyah
        getWindow().setStatusBarColor(Color.BLACK);

        db = FirebaseFirestore.getInstance();

        rvPostDetail = findViewById(R.id.rvPostDetail);
        progressDetail = findViewById(R.id.progressDetail);
        tvNotFound = findViewById(R.id.tvNotFound);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvPostDetail.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HomeFeedAdapter(this, singlePost);
        adapter.setDetailMode(true);
        rvPostDetail.setAdapter(adapter);

        // Hands every scroll to the adapter's handleVideoPlayback.
        rvPostDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (adapter != null) {
                    adapter.handleVideoPlayback(recyclerView);
                }
            }
        });

        ThemeHelper.applyTheme(this);
        FontHelper.applyFont(findViewById(android.R.id.content));

        String postId = getIntent().getStringExtra("post_id");
        // Without a post id there is nothing to fetch, so the not-found view shows and no request
        // is made.
        if (postId == null || postId.isEmpty()) {
            showNotFound();
            return;
        }

        loadPost(postId);
    }

    private void loadPost(String postId) {
        // The spinner shows while the read runs, and both callbacks hide it again.
        progressDetail.setVisibility(View.VISIBLE);
        tvNotFound.setVisibility(View.GONE);

        db.collection("posts").document(postId).get()
                .addOnSuccessListener(doc -> {
                    progressDetail.setVisibility(View.GONE);
                    if (!doc.exists()) {
                        showNotFound();
                        return;
                    }
                    // Removed post guard: owner dışında gösterilmez
                    String status = doc.getString("status");
                    String myId = new SessionManager(this).getUserId();
                    String uploaderId = doc.getString("uploader_id");
                    boolean isOwner = myId != null && myId.equals(uploaderId);
                    // A post with status removed is shown only to the signed-in user who uploaded
                    // it; with no user id, nobody counts as the owner.
                    if ("removed".equals(status) && !isOwner) {
                        showNotFound();
                        return;
                    }
                    PostModel post = parsePost(doc);
                    singlePost.clear();
                    singlePost.add(post);
                    adapter.notifyDataSetChanged();
                    // Posted so playback is checked after the list has laid out the new item.
                    rvPostDetail.post(() -> adapter.handleVideoPlayback(rvPostDetail));
                })
                .addOnFailureListener(e -> {
                    progressDetail.setVisibility(View.GONE);
                    Toast.makeText(this, "Gönderi yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    showNotFound();
                });
    }

    /**
     * Hides the spinner and the list and shows the not-found text in their place.
     */
    private void showNotFound() {
        progressDetail.setVisibility(View.GONE);
        rvPostDetail.setVisibility(View.GONE);
        tvNotFound.setVisibility(View.VISIBLE);
    }

    /**
     * Static and package-visible, so it needs no activity instance. Absent fields fall back:
     * created_at to now, likes and comments to 0, type to text, is_anonymous to false. hotScore
     * and uploader_level are set only when present.
     */
    static PostModel parsePost(DocumentSnapshot doc) {
        Timestamp ts = doc.getTimestamp("created_at");
        long createdAt = ts != null ? ts.toDate().getTime() : System.currentTimeMillis();

        PostModel p = new PostModel(
                doc.getId(),
                doc.getString("image_url"),
                doc.getString("video_url"),
                doc.getString("title"),
                doc.getString("description"),
                doc.getString("category"),
                doc.getString("uploader_name"),
                doc.getString("uploader_id"),
                doc.getString("uploader_avatar"),
                doc.getLong("likes") != null ? doc.getLong("likes").intValue() : 0,
                doc.getLong("comments") != null ? doc.getLong("comments").intValue() : 0,
                createdAt,
                doc.getString("type") != null ? doc.getString("type") : "text");
        Double hs = doc.getDouble("hotScore");
        if (hs != null) p.setHotScore(hs);
        Long lvl = doc.getLong("uploader_level");
        if (lvl != null) p.setUploaderLevel(lvl.intValue());
        Boolean anon = doc.getBoolean("is_anonymous");
        p.setAnonymous(anon != null && anon);
        p.setSpotifyUrl(doc.getString("spotify_url"));
        p.setCodeHtml(doc.getString("code_html"));
        p.setCodeCss(doc.getString("code_css"));
        p.setCodeJs(doc.getString("code_js"));
        p.setCommunityId(doc.getString("community_id"));
        p.setCommunityName(doc.getString("community_name"));
        p.setCommunityIcon(doc.getString("community_icon"));
        // Moderation & Appeal fields
        p.setStatus(doc.getString("status"));
        p.setRemovalReason(doc.getString("removal_reason"));
        p.setAppealStatus(doc.getString("appealStatus"));
        Long vc = doc.getLong("moderationVoterCount");
        // The voter count reads moderationVoterCount first, then removeVoterCount, then 0.
        if (vc == null) vc = doc.getLong("removeVoterCount");
        p.setModerationVoterCount(vc != null ? vc.intValue() : 0);
        return p;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Players are paused when the screen leaves the foreground and freed only when it is
        // destroyed.
        if (adapter != null) adapter.pauseAllPlayers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.releaseAllPlayers();
    }
}
