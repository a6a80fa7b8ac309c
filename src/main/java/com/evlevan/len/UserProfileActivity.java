/*
 * Shows another user's profile: it reads a display name and a uid from the launching Intent, fills
 * the header, then starts two independent Firestore loads, one for the user document and one for
 * that user's approved posts. The user lookup tries the uid first and falls back to a username
 * query. Once a document is found, displayUserData sets receiverId from its id, and only then do
 * following, blocking, messaging and the follower lists act. Follow and block state are single
 * documents keyed "myId_receiverId" in the follows and blocks collections, and follower counts are
 * recomputed by querying follows from each side. Scroll and lifecycle callbacks drive video
 * playback in the shared feed adapter.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

public class UserProfileActivity extends AppCompatActivity {

    private TextView tvUsername, tvToolbarUsername, tvPostCountValue, tvFollowerCount, tvFollowingCount, tvLenPointValue, tvBio;
    private ImageView imgProfile;
    private RecyclerView rvUserPosts;
    private Button btnFollow;
    private ImageButton btnMore;

    private HomeFeedAdapter feedAdapter;
    /**
     * This same list instance is handed to feedAdapter; loadUserPosts clears and refills it in
     * place and then notifies the adapter, so it must not be reassigned.
     */
    private List<PostModel> userPosts = new ArrayList<>();

    private FirebaseFirestore db;
    private SessionManager session;

    private String uploaderName;
    private String targetUid; // Kullanıcının unique ID'si (varsa)
    /**
     * Stays null until a user document has been loaded; the follow, block, message and
     * follower-list actions return without effect while it is null.
     */
    private String receiverId; // Takip edilen kullanıcının ID'si
    /**
     * Mirrors whether the follows document exists, as seen by the last read or successful write;
     * it stays false until checkFollowStatus's read returns.
     */
    private boolean isFollowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.BLACK);
        setContentView(R.layout.activity_user_profile);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // The font is applied once now and again 200 ms later, so views that exist only by the
        // later pass also get it.
        new android.os.Handler().postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);
        session = new SessionManager(this);
        ThemeHelper.applyTheme(this);
        db = FirebaseFirestore.getInstance();

        uploaderName = getIntent().getStringExtra("uploader_name");
        targetUid = getIntent().getStringExtra("target_uid");
        // target_uid wins; uploader_id is used only when target_uid is missing or empty, and both
        // may be null, which leaves only the name-based lookups.
        if (targetUid == null || targetUid.isEmpty()) {
            targetUid = getIntent().getStringExtra("uploader_id");
        }

        tvUsername = findViewById(R.id.tvUsername);
        tvToolbarUsername = findViewById(R.id.tvToolbarUsername);
        tvPostCountValue = findViewById(R.id.tvPostCountValue);
        tvFollowerCount = findViewById(R.id.tvFollowerCount);
        tvFollowingCount = findViewById(R.id.tvFollowingCount);
        tvLenPointValue = findViewById(R.id.tvLenPointValue);
        tvBio = findViewById(R.id.tvBio);
        imgProfile = findViewById(R.id.imgProfile);

        rvUserPosts = findViewById(R.id.rvUserPosts);
        btnFollow = findViewById(R.id.btnFollow);
        btnMore = findViewById(R.id.btnMore);
        TextView btnBack = findViewById(R.id.btnBack);

        // The name is shown here without "@"; displayUserData replaces it with "@name" once the
        // user document arrives.
        tvUsername.setText(uploaderName);
        tvToolbarUsername.setText(uploaderName);

        // RecyclerView ve Adapter
        feedAdapter = new HomeFeedAdapter(this, userPosts);
        rvUserPosts.setLayoutManager(new LinearLayoutManager(this));
        rvUserPosts.setAdapter(feedAdapter);
        rvUserPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Runs on every scroll event so the adapter can decide which visible video should
                // play.
                if (feedAdapter != null) feedAdapter.handleVideoPlayback(rv);
            }
        });

        btnBack.setOnClickListener(v -> finish());
        btnFollow.setOnClickListener(v -> toggleFollow());
        btnMore.setOnClickListener(v -> showMoreMenu());

        // Len Puanı kartına tıklayınca açıklama göster
        View btnLenPoint = findViewById(R.id.btnLenPoint);
        if (btnLenPoint != null) {
            btnLenPoint.setOnClickListener(v -> {
                android.widget.Toast.makeText(this,
                    "LenPoint: Topluluğa katkı ve güvenilirlik puanı. Yüksek LenPoint, aktif ve güvenilir bir üye demek.",
                    android.widget.Toast.LENGTH_LONG).show();
            });
        }

        // Profili Paylaş butonu
        findViewById(R.id.btnShareProfile).setOnClickListener(v -> {
            android.content.Intent sendIntent = new android.content.Intent();
            sendIntent.setAction(android.content.Intent.ACTION_SEND);
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Lond'da bu profile göz at: @" + uploaderName);
            sendIntent.setType("text/plain");
            startActivity(android.content.Intent.createChooser(sendIntent, null));
        });

        // Takipçi / Takip butonları
        findViewById(R.id.btnFollowers).setOnClickListener(v -> {
            // Taps before the user document has loaded are ignored because no id is known yet.
            if (receiverId != null) {
                android.content.Intent intent = new android.content.Intent(this, FollowListActivity.class);
                intent.putExtra("user_id", receiverId);
                intent.putExtra("type", "followers");
                startActivity(intent);
            }
        });
        findViewById(R.id.btnFollowing).setOnClickListener(v -> {
            if (receiverId != null) {
                android.content.Intent intent = new android.content.Intent(this, FollowListActivity.class);
                intent.putExtra("user_id", receiverId);
                intent.putExtra("type", "following");
                startActivity(intent);
            }
        });

        loadUserInfo();
        loadUserPosts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing players here stops playback while the screen is not in the foreground; onDestroy
        // releases them entirely.
        if (feedAdapter != null) feedAdapter.pauseAllPlayers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (feedAdapter != null) feedAdapter.releaseAllPlayers();
    }

    private void showMoreMenu() {
        com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_user_menu, null);
        FontHelper.applyFont(view);
        bottomSheet.setContentView(view);

        TextView menuSendMessage = view.findViewById(R.id.menuSendMessage);
        TextView menuReport = view.findViewById(R.id.menuReport);
        TextView menuBlock = view.findViewById(R.id.menuBlock);

        // The Block item's label is set from whether blocks/"myId_receiverId" exists; until that
        // read returns, the label keeps its initial text.
        String myId = session.getUserId();
        if (myId != null && receiverId != null) {
            db.collection("blocks").document(myId + "_" + receiverId).get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) menuBlock.setText("Engeli Kaldır");
                    else menuBlock.setText("Engelle");
                });
        }

        menuSendMessage.setOnClickListener(v -> {
            bottomSheet.dismiss();
            if (receiverId != null) {
                android.content.Intent intent = new android.content.Intent(this, ChatActivity.class);
                intent.putExtra("receiver_name", uploaderName);
                intent.putExtra("receiver_id", receiverId);
                startActivity(intent);
            } else {
                android.widget.Toast.makeText(this, "Kullanıcı yükleniyor...", android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        menuReport.setOnClickListener(v -> {
            bottomSheet.dismiss();
            android.widget.Toast.makeText(this, "Şikayetiniz iletildi.", android.widget.Toast.LENGTH_SHORT).show();
        });

        menuBlock.setOnClickListener(v -> {
            bottomSheet.dismiss();
            // The action is chosen by comparing the label text: exactly "Engelle" blocks, and any
            // other label unblocks.
            if (menuBlock.getText().toString().equals("Engelle")) {
                blockUser();
            } else {
                unblockUser();
            }
        });

        bottomSheet.show();
    }

    private void blockUser() {
        String myId = session.getUserId();
        if (myId == null || receiverId == null) return;

        java.util.Map<String, Object> block = new java.util.HashMap<>();
        block.put("blocker_id", myId);
        block.put("blocked_id", receiverId);
        block.put("timestamp", com.google.firebase.firestore.FieldValue.serverTimestamp());

        // Uses the same "myId_receiverId" id as the menu check and unblockUser, and set() replaces
        // any existing document, so one pair never has more than one block document.
        db.collection("blocks").document(myId + "_" + receiverId)
            .set(block)
            .addOnSuccessListener(aVoid -> {
                android.widget.Toast.makeText(this, "Kullanıcı engellendi.", android.widget.Toast.LENGTH_SHORT).show();
                // toggleFollow only starts the delete of the follow document; finish() runs right
                // after without waiting for it.
                if (isFollowing) toggleFollow(); // Engellerken takibi de bırak
                finish();
            });
    }

    private void unblockUser() {
        String myId = session.getUserId();
        if (myId == null || receiverId == null) return;

        db.collection("blocks").document(myId + "_" + receiverId)
            .delete()
            .addOnSuccessListener(aVoid -> {
                android.widget.Toast.makeText(this, "Engel kaldırıldı.", android.widget.Toast.LENGTH_SHORT).show();
            });
    }

    private void checkFollowStatus() {
        String myId = session.getUserId();
        if (myId == null) return;

        // A resolved receiverId is preferred over the id taken from the Intent.
        String targetId = (receiverId != null) ? receiverId : targetUid;
        if (targetId == null && uploaderName != null) {
            // targetUid yoksa isimden id bulmaya çalış
            db.collection("users").whereEqualTo("username", uploaderName).limit(1).get()
                .addOnSuccessListener(query -> {
                    if (!query.isEmpty()) {
                        String tid = query.getDocuments().get(0).getId();
                        db.collection("follows").document(myId + "_" + tid).get()
                            .addOnSuccessListener(doc -> {
                                isFollowing = doc.exists();
                                updateFollowButton();
                            });
                    }
                });
        } else if (targetId != null) {
            db.collection("follows").document(myId + "_" + targetId).get()
                .addOnSuccessListener(doc -> {
                    isFollowing = doc.exists();
                    updateFollowButton();
                });
        }
    }

    private void updateFollowButton() {
        if (isFollowing) {
            btnFollow.setText("Takibi Bırak");
            btnFollow.setBackgroundResource(R.drawable.bg_btn_dark_gray);
        } else {
            btnFollow.setText("Takip Et");
            btnFollow.setBackgroundResource(R.drawable.bg_btn_blue);
        }
    }

    private void toggleFollow() {
        String myId = session.getUserId();
        // Without a session user id or a loaded receiverId the tap does nothing.
        if (myId == null || receiverId == null) return;

        // isFollowing and the button change only in the success listeners, so a failed write
        // leaves the previous state on screen.
        if (isFollowing) {
            db.collection("follows").document(myId + "_" + receiverId).delete()
                .addOnSuccessListener(aVoid -> {
                    isFollowing = false;
                    updateFollowButton();
                    loadFollowCounts(); // dinamik güncelle
                });
        } else {
            java.util.Map<String, Object> follow = new java.util.HashMap<>();
            follow.put("follower_id", myId);
            follow.put("following_id", receiverId);
            follow.put("timestamp", com.google.firebase.firestore.FieldValue.serverTimestamp());
            // Keying by "myId_receiverId" means a follower/followed pair maps to one document,
            // which is what checkFollowStatus tests for existence.
            db.collection("follows").document(myId + "_" + receiverId).set(follow)
                .addOnSuccessListener(aVoid -> {
                    isFollowing = true;
                    updateFollowButton();
                    loadFollowCounts(); // dinamik güncelle
                });
        }
    }

    private void loadFollowCounts() {
        if (receiverId != null) {
            countFollowsForUid(receiverId);
        } else if (uploaderName != null) {
            db.collection("users").whereEqualTo("username", uploaderName).limit(1).get()
                .addOnSuccessListener(query -> {
                    if (!query.isEmpty()) {
                        countFollowsForUid(query.getDocuments().get(0).getId());
                    }
                });
        }
    }

    /**
     * Counts are the sizes of two full query results: documents with following_id == uid are
     * followers, and those with follower_id == uid are follows made by the user. Each TextView
     * updates on its own when its query returns.
     */
    private void countFollowsForUid(String uid) {
        db.collection("follows").whereEqualTo("following_id", uid).get()
            .addOnSuccessListener(q -> tvFollowerCount.setText(String.valueOf(q.size())));
        db.collection("follows").whereEqualTo("follower_id", uid).get()
            .addOnSuccessListener(q -> tvFollowingCount.setText(String.valueOf(q.size())));
    }

    /**
     * A missing document or a failed read both fall back to the username query, so a stale uid
     * still shows the profile if the name matches.
     */
    private void loadUserInfo() {
        // Önce UID ile dene, yoksa isimden bul
        if (targetUid != null && !targetUid.isEmpty()) {
            db.collection("users").document(targetUid).get()
              .addOnSuccessListener(doc -> {
                  if (doc.exists()) {
                      displayUserData(doc);
                  } else {
                      // UID yanlışsa isimden bulmayı dene
                      fallbackLoadByName();
                  }
              })
              .addOnFailureListener(e -> fallbackLoadByName());
        } else {
            fallbackLoadByName();
        }
    }

    private void fallbackLoadByName() {
        // With no name either, nothing more loads and the header keeps only the Intent values.
        if (uploaderName == null || uploaderName.isEmpty()) return;
        db.collection("users").whereEqualTo("username", uploaderName).limit(1)
          .get()
          .addOnSuccessListener(queryDocumentSnapshots -> {
                if (!queryDocumentSnapshots.isEmpty()) {
                    // limit(1) means the first user with that username is taken if several share
                    // it.
                    DocumentSnapshot doc = queryDocumentSnapshots.getDocuments().get(0);
                    displayUserData(doc);
                }
          });
    }

    private void displayUserData(DocumentSnapshot doc) {
        // receiverId'yi belge ID'sinden al
        receiverId = doc.getId();

        String name = doc.getString("username");
        if (name != null) {
            uploaderName = name;
            tvUsername.setText("@" + uploaderName);
            tvToolbarUsername.setText(uploaderName);
        }

        // Karma → LenPoint seviyesi
        Long karma = doc.getLong("karma");
        // A missing karma field counts as 0 for both the LenPoint number and its colour level.
        long karmaVal = (karma != null) ? karma : 0;
        if (tvLenPointValue != null) tvLenPointValue.setText(String.valueOf(karmaVal));

        // Kullanıcı adını ve ismi LenPoint rengiyle boya
        int lenColor = LenPointLevel.getColor(karmaVal);
        tvUsername.setTextColor(lenColor);
        tvToolbarUsername.setTextColor(lenColor);

        // Avatarı yükle
        String avatarUrl = doc.getString("avatar_url");
        // avatar_url is preferred; the older "avatar" field is used when it is missing or empty,
        // and the result may still be null when passed to ImageLoader.
        if (avatarUrl == null || avatarUrl.isEmpty()) avatarUrl = doc.getString("avatar");
        ImageLoader.load(avatarUrl, imgProfile);

        String bio = doc.getString("bio");
        if (bio != null && !bio.isEmpty()) {
            tvBio.setText(bio);
        } else {
            tvBio.setText("Henüz bir biyografi eklenmemiş.");
        }

        // Takip durumu ve sayıları yükle
        checkFollowStatus();
        loadFollowCounts();
    }

    private void loadUserPosts() {
        // targetUid varsa onu kullan, yoksa uploaderName ile filtrele
        com.google.firebase.firestore.Query query;
        // Uses the Intent's targetUid, not receiverId, because this query starts at the same time
        // as loadUserInfo; without a uid it filters on uploader_name with the Intent's name, which
        // may be null.
        if (targetUid != null && !targetUid.isEmpty()) {
            query = db.collection("posts").whereEqualTo("uploader_id", targetUid);
        } else {
            query = db.collection("posts").whereEqualTo("uploader_name", uploaderName);
        }

        // Combining equality filters with orderBy on created_at requires a matching Firestore
        // composite index; if the query fails, the failure listener only logs.
        query.whereEqualTo("status", "approved")
             .orderBy("created_at", com.google.firebase.firestore.Query.Direction.DESCENDING)
             .get()
             .addOnSuccessListener(queryDocumentSnapshots -> {
                 userPosts.clear();
                 for (DocumentSnapshot doc : queryDocumentSnapshots) {
                     long createdAt;
                     com.google.firebase.Timestamp timestamp = doc.getTimestamp("created_at");
                     if (timestamp != null) {
                         createdAt = timestamp.toDate().getTime();
                     } else {
                         // A post without created_at is stamped with the current time, so it
                         // behaves as newest.
                         createdAt = System.currentTimeMillis();
                     }

                     // Missing likes and comments become 0, and a missing type becomes "text";
                     // intValue truncates the stored long.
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
                             doc.getString("type") != null ? doc.getString("type") : "text"
                     );
                     userPosts.add(p);
                 }
                 // The shown post count is the number of approved posts loaded here, not a stored
                 // counter.
                 tvPostCountValue.setText(String.valueOf(userPosts.size()));
                 feedAdapter.notifyDataSetChanged();
             })
             .addOnFailureListener(e -> Log.e("UserProfileActivity", "Postlar yüklenirken hata: " + e.getMessage()));
    }
}
