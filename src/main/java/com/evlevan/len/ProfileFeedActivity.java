/*
 * Shows one uploader's approved posts, newest first, in a vertical list, then scrolls to the post
 * the user opened. onCreate reads the intent extras and binds HomeFeedAdapter to the shared posts
 * list. It then calls loadPosts, which refills that list from a Firestore query. The success
 * callback notifies the adapter and turns target_post_id into a list index, which replaces
 * clicked_position. Only then does it scroll.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class ProfileFeedActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private HomeFeedAdapter adapter;
    /**
     * The adapter holds this same list instance and loadPosts changes it in place, so assigning a
     * new list here would leave the adapter showing stale data.
     */
    private List<PostModel> posts = new ArrayList<>();
    private FirebaseFirestore db;
    private SessionManager session;
    private String uploaderName;
    /**
     * Starts as the clicked_position extra (0 when absent) and is overwritten in loadPosts when
     * targetPostId matches a loaded post.
     */
    private int initialPosition = 0;
    private String targetPostId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.BLACK);

        setContentView(R.layout.activity_profile_feed);

        // Fontu hemen ve kisa bir gecikmeyle tekrar uygula
        FontHelper.applyFont(findViewById(android.R.id.content));
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> FontHelper.applyFont(
                        findViewById(android.R.id.content)), 200);

        session = new SessionManager(this);
        db = FirebaseFirestore.getInstance();

        uploaderName = getIntent().getStringExtra("uploader_name");
        initialPosition = getIntent().getIntExtra("clicked_position", 0);
        targetPostId = getIntent().getStringExtra("target_post_id");

        recyclerView = findViewById(R.id.recyclerViewProfileFeed);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HomeFeedAdapter(this, posts);
        recyclerView.setAdapter(adapter);

        // Called last because the query callback uses db, uploaderName, adapter and recyclerView,
        // all of which must already be set.
        loadPosts();

        findViewById(R.id.btnBackFeed).setOnClickListener(v -> finish());
    }

    private void loadPosts() {
        // Two equality filters plus an ordering on created_at form a compound query, which
        // Firestore serves only when a matching composite index exists; without it the failure
        // listener fires.
        db.collection("posts")
                .whereEqualTo("uploader_name", uploaderName)
                .whereEqualTo("status", "approved")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Cleared before refilling so a repeated load does not duplicate rows.
                    posts.clear();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        com.google.firebase.Timestamp ts =
                                doc.getTimestamp("created_at");
                        // A document without created_at is stamped with the current time, so it
                        // sorts as brand new in the model even though the query order came from
                        // the server.
                        long createdAtMillis = ts != null
                                ? ts.toDate().getTime()
                                : System.currentTimeMillis();
                        PostModel post = new PostModel(
                                doc.getId(),
                                doc.getString("image_url"),
                                doc.getString("video_url"),
                                doc.getString("title"),
                                doc.getString("description"),
                                doc.getString("category"),
                                doc.getString("uploader_name"),
                                doc.getString("uploader_id"),
                                doc.getString("uploader_avatar"),
                                doc.getLong("likes") != null
                                        ? doc.getLong("likes").intValue() : 0,
                                doc.getLong("comments") != null
                                        ? doc.getLong("comments").intValue() : 0,
                                createdAtMillis,
                                doc.getString("type") != null
                                        ? doc.getString("type") : "text");
                        posts.add(post);
                    }
                    // The adapter is refreshed before scrolling so the target position already
                    // exists in the list.
                    adapter.notifyDataSetChanged();

                    // targetPostId varsa onu bul ve oraya in
                    if (targetPostId != null) {
                        for (int i = 0; i < posts.size(); i++) {
                            if (posts.get(i).getId().equals(targetPostId)) {
                                initialPosition = i;
                                break;
                            }
                        }
                    }

                    // Guards against a stale position: with clicked_position 5 and only 3 posts
                    // loaded, no scroll happens and the list stays at the top.
                    if (!posts.isEmpty() &&
                            initialPosition < posts.size()) {
                        recyclerView.scrollToPosition(initialPosition);
                    }
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this,
                                "Hata: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
    }
}
