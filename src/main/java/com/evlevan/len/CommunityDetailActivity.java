/*
 * Shows one community, the signed-in user's membership in it, and its approved posts, and lets the
 * user toggle that membership. onCreate binds the views and then starts three independent reads:
 * the community document, the membership document and the posts query. Each callback updates only
 * its own part of the screen. The member and post counts come from the community document and are
 * adjusted locally after each successful join or leave. The posts list is shared with
 * HomeFeedAdapter, and the activity forwards scroll, pause and destroy events to the adapter for
 * video playback.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one community (communities/{community_id}) with its approved posts, newest first, and
 * lets the user join or leave it.
 */
public class CommunityDetailActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private String communityId;
    private String myId;
    /**
     * True when a community_members document exists for this user. It is false until
     * loadMembership answers, so the button first reads as join.
     */
    private boolean joined;
    /**
     * These are local copies of the stored counters; only memberCount changes here, by one for
     * each successful join or leave.
     */
    private int memberCount, postCount;

    private TextView tvToolbarTitle, tvName, tvStats, tvDesc, tvRules, btnJoin, tvEmpty;
    private ImageView imgBanner, imgIcon;
    private RecyclerView rvPosts;
    private HomeFeedAdapter adapter;
    private final List<PostModel> posts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_detail);
        getWindow().setStatusBarColor(Color.BLACK);

        db = FirebaseFirestore.getInstance();
        // The code treats a null myId as signed out: loadMembership only draws the button, and
        // toggleJoin does nothing.
        myId = new SessionManager(this).getUserId();
        communityId = getIntent().getStringExtra("community_id");

        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvName = findViewById(R.id.tvCommunityName);
        tvStats = findViewById(R.id.tvCommunityStats);
        tvDesc = findViewById(R.id.tvCommunityDesc);
        tvRules = findViewById(R.id.tvCommunityRules);
        btnJoin = findViewById(R.id.btnJoin);
        tvEmpty = findViewById(R.id.tvEmpty);
        imgBanner = findViewById(R.id.imgBanner);
        imgIcon = findViewById(R.id.imgCommunityIcon);
        rvPosts = findViewById(R.id.rvCommunityPosts);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnJoin.setOnClickListener(v -> toggleJoin());

        rvPosts.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HomeFeedAdapter(this, posts);
        rvPosts.setAdapter(adapter);
        // Each scroll passes the RecyclerView to handleVideoPlayback so the adapter can start or
        // stop video as rows move.
        rvPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (adapter != null) adapter.handleVideoPlayback(recyclerView);
            }
        });

        ThemeHelper.applyTheme(this);
        FontHelper.applyFont(findViewById(android.R.id.content));

        // Without an id there is nothing to show.
        if (communityId == null || communityId.isEmpty()) {
            Toast.makeText(this, "Topluluk bulunamadı", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The three reads finish in no fixed order. Each callback writes only its own views or
        // fields, so any finishing order gives the same screen.
        loadCommunity();
        loadMembership();
        loadPosts();
    }

    private void loadCommunity() {
        db.collection("communities").document(communityId).get()
                .addOnSuccessListener(doc -> {
                    // A missing document closes the screen, but the membership and posts reads
                    // that were already started still complete.
                    if (!doc.exists()) {
                        Toast.makeText(this, "Topluluk bulunamadı", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    String name = doc.getString("name");
                    tvName.setText(name);
                    tvToolbarTitle.setText(name);

                    String desc = doc.getString("description");
                    tvDesc.setText(desc);
                    // Description and rules are hidden when null or empty. The rules heading is
                    // prefixed before that check, so it shows only together with real rules.
                    tvDesc.setVisibility(desc != null && !desc.isEmpty() ? View.VISIBLE : View.GONE);
                    String rules = doc.getString("rules");
                    tvRules.setText("Kurallar\n" + rules);
                    tvRules.setVisibility(rules != null && !rules.isEmpty() ? View.VISIBLE : View.GONE);

                    String icon = doc.getString("icon_url");
                    if (icon != null && !icon.isEmpty()) ImageLoader.load(icon, imgIcon);
                    String banner = doc.getString("banner_url");
                    if (banner != null && !banner.isEmpty()) ImageLoader.load(banner, imgBanner);

                    // Firestore returns integers as Long, and a missing field becomes 0. intValue
                    // keeps only the low 32 bits of values beyond the int range.
                    Long mc = doc.getLong("member_count");
                    memberCount = mc != null ? mc.intValue() : 0;
                    Long pc = doc.getLong("post_count");
                    postCount = pc != null ? pc.intValue() : 0;
                    updateStats();
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this, "Topluluk yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /** The membership document id is "<communityId>_<userId>", as in CommunitiesActivity. */
    private void loadMembership() {
        if (myId == null) { updateJoinButton(); return; }
        // For community abc and user u1 the document is community_members/abc_u1, one per pair, so
        // a repeated join writes to the same document.
        db.collection("community_members").document(communityId + "_" + myId).get()
                .addOnSuccessListener(doc -> {
                    // There is no failure listener here: on an error, joined stays false and the
                    // button is not redrawn by this path.
                    joined = doc.exists();
                    updateJoinButton();
                });
    }

    /** Üye ol / üyelikten çık — written the same way as CommunitiesActivity.toggleJoin. */
    private void toggleJoin() {
        if (myId == null) return;
        String memberId = communityId + "_" + myId;

        // The button and count change only inside the success callbacks, so a failed write leaves
        // them as they were.
        if (joined) {
            db.collection("community_members").document(memberId).delete()
                    .addOnSuccessListener(v -> {
                        joined = false;
                        // Math.max keeps the shown count from going negative; for example, a
                        // stored 0 still shows 0 after leaving, not -1.
                        memberCount = Math.max(0, memberCount - 1);
                        updateJoinButton();
                        updateStats();
                    });
        } else {
            Map<String, Object> m = new HashMap<>();
            m.put("community_id", communityId);
            m.put("user_id", myId);
            // Firestore fills in the server timestamp on write, and a new member starts with
            // community_karma 0.
            m.put("joined_at", FieldValue.serverTimestamp());
            m.put("community_karma", 0);

            // Merge keeps any other fields already on the document but overwrites these four, so
            // rejoining resets joined_at and community_karma.
            db.collection("community_members").document(memberId).set(m, SetOptions.merge())
                    .addOnSuccessListener(v -> {
                        joined = true;
                        // Only the shown count changes; this activity never writes member_count
                        // back to the community document.
                        memberCount++;
                        updateJoinButton();
                        updateStats();
                    });
        }
    }

    private void updateJoinButton() {
        btnJoin.setText(joined ? "Ayrıl" : "Katıl");
        // A joined user sees a muted grey label; a user who has not joined sees a white one.
        btnJoin.setTextColor(joined ? Color.parseColor("#9A9AB0") : Color.WHITE);
    }

    private void updateStats() {
        tvStats.setText(memberCount + " üye · " + postCount + " gönderi");
    }

    private void loadPosts() {
        // Two equality filters with an orderBy on created_at need a composite index in Firestore.
        db.collection("posts")
                .whereEqualTo("community_id", communityId)
                .whereEqualTo("status", "approved")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(snap -> {
                    // The list is shared with the adapter, so it is refilled in place.
                    posts.clear();
                    // parsePost turns each snapshot into a PostModel. The order comes from the
                    // query, newest created_at first.
                    for (DocumentSnapshot doc : snap) posts.add(PostDetailActivity.parsePost(doc));
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                    // The call is deferred with post so the adapter chooses playback among rows
                    // laid out for the new data.
                    rvPosts.post(() -> adapter.handleVideoPlayback(rvPosts));
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this, "Gönderiler yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops playback when the screen leaves the foreground, and onDestroy later
        // releases the players.
        if (adapter != null) adapter.pauseAllPlayers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.releaseAllPlayers();
    }
}
