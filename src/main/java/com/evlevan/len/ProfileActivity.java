/*
 * Shows the signed-in user's own profile: avatar, name coloured by points, bio, favourite music,
 * follower and following counts, an admin entry, and the user's posts in a list, plus a bottom
 * navigation bar and an unread-message badge. onCreate binds views and click handlers and starts
 * the loaders. onResume runs the loaders again and attaches a Firestore snapshot listener that
 * onPause removes. Posts load in two stages, public posts by uploader_id and then anonymous ones
 * found through anon_authors; a generation counter discards results from superseded loads, and an
 * id set stops duplicates. Changing the avatar goes through the gallery picker, a uCrop crop
 * screen, and then a background thread that uploads to Firebase Storage and writes the download
 * URL to the user document.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileActivity extends AppCompatActivity {

    private ImageView imgAvatar;
    private TextView tvAvatarPlaceholder;
    private FirebaseAuth auth;
    private FirebaseStorage storage;
    private FirebaseFirestore db;
    private SessionManager session;

    /**
     * Request code that onActivityResult uses to tell the gallery pick result apart from uCrop's
     * REQUEST_CROP result.
     */
    private static final int PICK_AVATAR = 2001;
    private TextView tvName, btnAdminPanel, tvBio, tvFavoriteMusic, switchDarkMode;
    private TextView tvPostCount, tvPostCountValue, tvFollowerCount, tvFollowingCount, tvLenPointValue;
    private RecyclerView rvMyPosts;
    private HomeFeedAdapter postsAdapter;
    /**
     * Passed to the adapter in onCreate and changed in place by the post loaders, which then call
     * notifyDataSetChanged.
     */
    private List<PostModel> myPosts = new ArrayList<>();

    /**
     * Conversations snapshot registration, kept so it can be removed in onPause and before
     * listenForUnreadMessages attaches a new one.
     */
    private ListenerRegistration dmListener;

    /**
     * Each loadMyPosts call increments this value, and every async callback of that load captures
     * it and returns early once it has changed. On first launch, onCreate starts load 1 and
     * onResume immediately starts load 2. Callbacks from load 1 then see 1 != 2 and drop their
     * results, so only load 2 fills the list.
     */
    private int postsLoadGeneration = 0;
    // Aynı gönderinin listeye iki kez eklenmesini önler
    private final java.util.Set<String> loadedPostIds = new java.util.HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        // Font uygula
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Runs the same font pass a second time, 200 ms later on the main thread, after the rest
        // of onCreate and the first layout pass have run.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);

        session = new SessionManager(this);
        // Temayı uygula
        ThemeHelper.applyTheme(this);
        auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance("gs://storage-bucket.example");
        db = FirebaseFirestore.getInstance();

        // 1. Avatar Başlatma
        if (session.getAvatar() == null && auth.getCurrentUser() != null) {
            checkAndLoadAvatarFromDB();
        }

        imgAvatar = findViewById(R.id.imgAvatar);
        tvAvatarPlaceholder = findViewById(R.id.tvAvatarPlaceholder);
        TextView btnChangeAvatar = findViewById(R.id.btnChangeAvatar);
        // Clips the drawn image to the view's outline, which comes from its background shape.
        imgAvatar.setClipToOutline(true);

        String savedAvatar = session.getAvatar();
        // An empty string is treated like no avatar, so the placeholder text stays visible.
        if (savedAvatar != null && !savedAvatar.isEmpty()) {
            tvAvatarPlaceholder.setVisibility(android.view.View.GONE);
            ImageLoader.load(savedAvatar, imgAvatar);
        }

        btnChangeAvatar.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
            // Opens the system image picker; the chosen URI comes back to onActivityResult under
            // PICK_AVATAR.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_AVATAR);
        }});

        // 2. View Bağlama
        tvName = findViewById(R.id.tvProfileName);
        btnAdminPanel = findViewById(R.id.btnAdminPanel);
        Button btnLogout = findViewById(R.id.btnLogout);
        TextView btnBack = findViewById(R.id.btnBack);

        // Sosyal istatistik TextView'ları
        tvPostCountValue    = findViewById(R.id.tvPostCountValue);
        tvFollowerCount     = findViewById(R.id.tvFollowerCount);
        tvFollowingCount    = findViewById(R.id.tvFollowingCount);
        tvLenPointValue     = findViewById(R.id.tvLenPointValue);
        // LenPoint açıklaması
        View btnLenPoint = findViewById(R.id.btnLenPoint);
        // The toast parses the point count back from tvLenPointValue's text, which loadBio writes
        // as the karma number, and prefixes the matching level title.
        if (btnLenPoint != null) btnLenPoint.setOnClickListener(v ->
                Toast.makeText(this,
                        LenPointLevel.getTitle(Long.parseLong(tvLenPointValue.getText().toString())) + " · "
                        + "LenPoint: Topluluğa katkın arttıkça yükselir. Gönderilerin beğeni aldıkça kazanırsın.",
                        Toast.LENGTH_LONG).show());

        // "Takipçi" ve "Takip Edilen" bölümleri ilgili listeyi açar
        findViewById(R.id.btnFollowers).setOnClickListener(v -> {
            Intent i = new Intent(this, FollowListActivity.class);
            i.putExtra("user_id", auth.getUid());
            i.putExtra("type", "followers");
            startActivity(i);
        });
        findViewById(R.id.btnFollowing).setOnClickListener(v -> {
            Intent i = new Intent(this, FollowListActivity.class);
            i.putExtra("user_id", auth.getUid());
            i.putExtra("type", "following");
            startActivity(i);
        });

        // Biyografi ve favori müzik
        tvBio = findViewById(R.id.tvBio);
        tvFavoriteMusic = findViewById(R.id.tvFavoriteMusic);

        rvMyPosts = findViewById(R.id.rvMyPosts);
        rvMyPosts.setLayoutManager(new LinearLayoutManager(this));

        // The name appears at once from the session, coloured for level 0; loadBio recolours it
        // once the karma value arrives.
        tvName.setText(session.getUsername());
        tvName.setTextColor(LenPointLevel.getColorForLevel(0));

        // Adapter Hazırla
        postsAdapter = new HomeFeedAdapter(this, myPosts);
        rvMyPosts.setAdapter(postsAdapter);
        // Kaydırma sırasında video oynatmayı güncelle
        rvMyPosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (postsAdapter != null) postsAdapter.handleVideoPlayback(recyclerView);
            }
        });

        // --- TIKLAMA OLAYLARI ---

        btnBack.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { finish(); }});
        findViewById(R.id.btnSettings).setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
            startActivity(new Intent(ProfileActivity.this, SettingsActivity.class));
        }});

        // --- ALT MENÜ (NAV) ---
        findViewById(R.id.btnNavProfile).setSelected(true);

        // Home only finishes this screen and returns to the activity below it. The other nav
        // buttons start their target first and then finish.
        findViewById(R.id.btnNavHome).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavProfile).setSelected(false);
            finish(); // Ana sayfaya dön
        });

        findViewById(R.id.btnNavSearch).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavProfile).setSelected(false);
            startActivity(new Intent(this, SearchActivity.class));
            // Arama sayfasına git, bu sayfayı kapat
            finish();
        });

        findViewById(R.id.btnNavMessages).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavProfile).setSelected(false);
            startActivity(new Intent(this, MessagesActivity.class));
            finish();
        });

        findViewById(R.id.btnNavUpload).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavProfile).setSelected(false);
            // Yükleme sayfasına git ve bu sayfayı kapat
            startActivity(new Intent(this, UploadActivity.class));
            finish();
        });

        btnLogout.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
            // Çıkışta Firestore durumunu çevrimdışı yap, ardından oturumu kapat
            String uid = auth.getUid();
            if (uid != null) {
                java.util.Map<String, Object> updates = new java.util.HashMap<>();
                updates.put("status", "Çevrimdışı");
                updates.put("last_seen", com.google.firebase.firestore.FieldValue.serverTimestamp());

                db.collection("users").document(uid)
                        .update(updates)
                        .addOnCompleteListener(task -> {
                            auth.signOut();
                            session.clearSession();
                            Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK empties the existing task, so
                            // pressing Back on the login screen cannot return to this profile.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        });
            } else {
                // Without a uid there is no document to update, so sign-out happens immediately
                // and login starts without the task-clearing flags.
                auth.signOut();
                session.clearSession();
                startActivity(new Intent(ProfileActivity.this, LoginActivity.class));
                finish();
            }
        }});

        // Yönetim paneline git
        btnAdminPanel.setOnClickListener(v -> startActivity(new Intent(this, AdminActivity.class)));

        // Profili düzenle butonunun yönlendirmesi
        findViewById(R.id.btnEditProfile).setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
            startActivity(new Intent(ProfileActivity.this, EditProfileActivity.class));
        }});

        // Verileri yükle
        checkAdminRole();
        loadMyPosts();
        loadFollowCounts();
        loadBio();

    }

    // Biyografiyi yükle
    private void loadBio() {
        // Reads the users document once. If the document does not exist, nothing is changed. A
        // missing or empty bio shows a fixed placeholder sentence, and the music line is hidden
        // unless favorite_music has text.
        String uid = auth.getUid();
        if (uid == null) return;
        db.collection("users").document(uid).get().addOnSuccessListener(doc -> {
            if (doc.exists()) {
                String b = doc.getString("bio");
                if (b != null && !b.isEmpty()) tvBio.setText(b);
                else tvBio.setText("Henüz bir biyografi eklenmemiş.");

                String a = doc.getString("favorite_music");
                if (a != null && !a.isEmpty()) {
                    tvFavoriteMusic.setVisibility(android.view.View.VISIBLE);
                    tvFavoriteMusic.setText("🎵 " + a);
                } else {
                    tvFavoriteMusic.setVisibility(android.view.View.GONE);
                }

                // LenPoint (puan) çekme ve görsel atama
                Long karma = doc.getLong("karma");
                // A missing karma field counts as 0. The point label then reads "0" and the name
                // gets the colour for 0.
                long karmaVal = (karma != null) ? karma : 0;
                if (tvLenPointValue != null) tvLenPointValue.setText(String.valueOf(karmaVal));

                // İsim rengini puana göre ayarla
                tvName.setTextColor(LenPointLevel.getColor(karmaVal));
            }
        });
    }

    // Takipçi ve Takip Edilen sayılarını Firestore'dan hesapla
    private void loadFollowCounts() {
        // Each count is the size of a query result fetched in full, so every matching follow
        // document is downloaded. For example, three documents with following_id equal to the uid
        // display "3". The two queries run independently, and each updates only its own label.
        String uid = auth.getUid();
        if (uid == null) return;

        // Takipçi sayısı: bu kişiyi takip edenler (following_id=self.uid)
        db.collection("follows")
                .whereEqualTo("following_id", uid)
                .get()
                .addOnSuccessListener(q -> tvFollowerCount.setText(String.valueOf(q.size())));

        // Takip edilen sayısı: bu kişinin takip ettikleri (follower_id=self.uid)
        db.collection("follows")
                .whereEqualTo("follower_id", uid)
                .get()
                .addOnSuccessListener(q -> tvFollowingCount.setText(String.valueOf(q.size())));
    }

    // Avatarı veritabanından yükle
    private void checkAndLoadAvatarFromDB() {
        String userId = auth.getUid();
        if (userId == null) return;

        // The URL is cached in the session so later screens and onCreate calls skip this query. A
        // null avatar_url is neither cached nor displayed.
        db.collection("users").document(userId).get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                String dbAvatar = documentSnapshot.getString("avatar_url");
                if (dbAvatar != null) {
                    session.saveAvatar(dbAvatar);
                    tvAvatarPlaceholder.setVisibility(android.view.View.GONE);
                    ImageLoader.load(dbAvatar, imgAvatar);
                }
            }
        });
    }

    // 3. Avatar yükleme dönüş noktası — önce kırpma ekranına gönder, ardından yükle
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There are three cases. A gallery pick goes to cropping, and a successful crop goes to
        // uploading. Any result carrying uCrop's RESULT_ERROR shows a toast, whatever its request
        // code. A cancelled pick or crop falls through with no action.
        if (requestCode == PICK_AVATAR && resultCode == RESULT_OK && data != null) {
            Uri sourceUri = data.getData();
            if (sourceUri != null) startCrop(sourceUri);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            Uri croppedUri = UCrop.getOutput(data);
            if (croppedUri != null) uploadAvatar(croppedUri);
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            Throwable cropError = UCrop.getError(data);
            Toast.makeText(this, "Kırpma hatası: " + (cropError != null ? cropError.getMessage() : "bilinmiyor"), Toast.LENGTH_SHORT).show();
        }
    }

    private void startCrop(Uri sourceUri) {
        // A timestamped name in the cache directory gives each crop its own output file instead of
        // reusing one path.
        Uri destinationUri = Uri.fromFile(
                new File(getCacheDir(), "avatar_cropped_" + System.currentTimeMillis() + ".jpg"));
        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();
        options.setToolbarTitle("Fotoğrafı Düzenle");
        options.setToolbarColor(Color.parseColor("#111111"));
        options.setStatusBarColor(Color.BLACK);
        options.setToolbarWidgetColor(Color.WHITE);
        options.setRootViewBackgroundColor(Color.BLACK);
        options.setActiveControlsWidgetColor(Color.WHITE);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(true);
        options.setShowCropGrid(true);
        options.setShowCropFrame(true);
        // Index 0 makes "Kare" (1:1) the tab that is selected first, matching withAspectRatio(1,
        // 1) below; freestyle cropping still lets the user reshape the frame.
        options.setAspectRatioOptions(0,
                new com.yalantis.ucrop.model.AspectRatio("Kare", 1, 1),
                new com.yalantis.ucrop.model.AspectRatio("Orijinal", 0, 0),
                new com.yalantis.ucrop.model.AspectRatio("3:4", 3, 4),
                new com.yalantis.ucrop.model.AspectRatio("16:9", 16, 9));
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // uCrop writes a JPEG at quality 85, decodes the source at no more than 2048 px, and caps
        // the result at 1080 x 1080. uploadAvatar later decodes this file and recompresses it at
        // quality 80.
        options.setCompressionQuality(85);
        options.setMaxBitmapSize(2048);
        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1080, 1080)
                .withOptions(options)
                .start(this);
    }

    private void uploadAvatar(Uri uri) {
        // The work runs on a plain thread because Tasks.await blocks and may not be called on the
        // main thread. The steps are: decode the cropped file, recompress it, upload the bytes,
        // fetch the download URL, write avatar_url, and finally post the UI changes to the main
        // looper. An exception at any step skips the rest and goes to showError.
        new Thread(() -> {
            try {
                java.io.InputStream is = getContentResolver().openInputStream(uri);
                byte[] data;
                try {
                    Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(is);
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    data = baos.toByteArray();
                } finally {
                    // The input stream is closed even if decoding or compression throws.
                    if (is != null) is.close();
                }
                String userId = auth.getUid();
                // A signed-out user stops here silently, after the image has already been decoded,
                // with no message shown.
                if (userId == null) return;

                // The path is fixed per uid, so each new upload replaces the user's previous
                // avatar object rather than adding another.
                String fileName = "avatars/" + userId + ".jpg";
                StorageReference avatarRef = storage.getReference().child(fileName);

                // Yükleme senkron olarak denenir
                com.google.android.gms.tasks.Tasks.await(avatarRef.putBytes(data));
                String downloadUrl = com.google.android.gms.tasks.Tasks.await(avatarRef.getDownloadUrl()).toString();

                java.util.Map<String, Object> update = new java.util.HashMap<>();
                update.put("avatar_url", downloadUrl);

                // The user document is updated only after the upload and URL fetch succeed.
                // Firestore's update fails if the users document does not exist, which lands in
                // the catch block.
                com.google.android.gms.tasks.Tasks.await(db.collection("users").document(userId).update(update));

                // Views and the toast must be touched on the main thread, so the results are
                // posted there from the worker thread.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    session.saveAvatar(downloadUrl);
                    tvAvatarPlaceholder.setVisibility(android.view.View.GONE);
                    imgAvatar.setVisibility(android.view.View.VISIBLE);
                    ImageLoader.load(downloadUrl, imgAvatar);
                    Toast.makeText(this, "Avatar güncellendi!", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                showError("Hata: " + e.getMessage());
            }
        }).start();
    }

    private void showError(String msg) {
        // Called from the upload thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { Toast.makeText(ProfileActivity.this, msg, Toast.LENGTH_SHORT).show(); }});
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Profil sayfasına dönüldüğünde her zaman Profil butonu seçili olsun
        findViewById(R.id.btnNavHome).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(false);
        findViewById(R.id.btnNavUpload).setSelected(false);
        findViewById(R.id.btnNavMessages).setSelected(false);
        findViewById(R.id.btnNavProfile).setSelected(true);
        
        // Tema değişmiş olabilir, yeniden uygula
        ThemeHelper.applyTheme(this);

        // Okunmamış mesajları dinle (çıkarken durdur)
        listenForUnreadMessages();

        // Name and avatar are read again from the session, so values saved while this screen was
        // in the background show up.
        tvName.setText(session.getUsername());

        String savedAvatar = session.getAvatar();
        if (savedAvatar != null && !savedAvatar.isEmpty()) {
            tvAvatarPlaceholder.setVisibility(android.view.View.GONE);
            ImageLoader.load(savedAvatar, imgAvatar);
        }

        // Sayfaya geri dönüldüğünde paylaşımları tazele
        checkAdminRole();
        loadMyPosts();
        loadFollowCounts();
        loadBio();
    }

    // Profilden çıkınca dinleyiciyi kapat
    @Override
    protected void onPause() {
        super.onPause();
        if (dmListener != null) {
            dmListener.remove();
        }
        // Profil sayfasında oynayan videolar varsa durdur
        if (postsAdapter != null) postsAdapter.pauseAllPlayers();
    }

    private void loadMyPosts() {
        String userId = auth.getUid();
        if (userId == null) return;
        // The value for this load is captured here; each later callback compares it with the field
        // to detect a newer load.
        final int generation = ++postsLoadGeneration;

        // Public gönderiler (kendi kimliğinle paylaşılanlar)
        db.collection("posts")
                .whereEqualTo("uploader_id", userId)
                .orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // The old list is cleared only when fresh results arrive, so the previous
                    // posts stay on screen during the fetch.
                    if (generation != postsLoadGeneration) return;
                    myPosts.clear();
                    loadedPostIds.clear();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        if (loadedPostIds.add(doc.getId())) myPosts.add(parseMyPost(doc, false));
                    }

                    // Kendi anonim gönderilerini de yükle (anon_authors üzerinden bulup posts'tan çekiyoruz)
                    loadMyAnonymousPosts(userId, generation);
                })
                .addOnFailureListener(e -> Log.e("ProfileActivity", "Error loading posts", e));
    }

    private void loadMyAnonymousPosts(String userId, int generation) {
        // Matching anon_authors documents link this user to anonymous posts through post_id; each
        // linked post is then fetched separately.
        db.collection("anon_authors")
                .whereEqualTo("author_id", userId)
                .whereEqualTo("type", "post")
                .get()
                .addOnSuccessListener(authorSnap -> {
                    if (generation != postsLoadGeneration) return;
                    if (authorSnap.isEmpty()) {
                        finishMyPostsLoad(generation);
                        return;
                    }
                    // The counter lives in a one-element array because lambdas need an effectively
                    // final variable. Firestore callbacks run on the main thread, so the
                    // increments happen one at a time. For example, with three entries where one
                    // has a null post_id, that entry counts as 1, and the two fetches bring it to
                    // 2 and 3. The callback that reaches 3 calls finishMyPostsLoad exactly once.
                    final int total = authorSnap.size();
                    final int[] done = {0};
                    for (DocumentSnapshot authorDoc : authorSnap.getDocuments()) {
                        String postId = authorDoc.getString("post_id");
                        // A missing post_id is counted at once; if it is the last entry, the
                        // finish call happens inside this loop.
                        if (postId == null) { if (++done[0]>=total) finishMyPostsLoad(generation); continue; }
                        db.collection("posts").document(postId).get()
                                .addOnSuccessListener(doc -> {
                                    if (generation != postsLoadGeneration) return;
                                    // Deleted posts (doc.exists() false) and ids already loaded
                                    // still count toward done but add nothing to the list.
                                    if (doc.exists() && loadedPostIds.add(doc.getId())) myPosts.add(parseMyPost(doc, true));
                                    if (++done[0]>=total) finishMyPostsLoad(generation);
                                })
                                .addOnFailureListener(e -> { if (generation != postsLoadGeneration) return; if (++done[0]>=total) finishMyPostsLoad(generation); });
                    }
                })
                .addOnFailureListener(e -> finishMyPostsLoad(generation));
    }

    /**
     * The single point where the post list is rendered. Posts marked removed stay in the list and
     * the adapter, but they are left out of the shown count. For example, five posts with one
     * removed display "4".
     */
    private void finishMyPostsLoad(int generation) {
        if (generation != postsLoadGeneration) return;
        // createdAt'e göre azalan sırayla sırala (en yeni üstte)
        java.util.Collections.sort(myPosts, (a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        int activeCount = 0;  // Kaldırılan gönderiler sayılmaz
        for (PostModel p : myPosts) if (!p.isRemoved()) activeCount++;
        tvPostCountValue.setText(String.valueOf(activeCount));
        postsAdapter.notifyDataSetChanged();
    }

    // Ortak parse — public ve anonim postlar için aynı format
    private PostModel parseMyPost(DocumentSnapshot doc, boolean isAnonymousMine) {
        // Missing counters default to 0 and a missing type defaults to "text". A post without
        // created_at gets the current time, which sorts it to the top of the list.
        final PostModel pm = new PostModel(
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
                doc.getTimestamp("created_at") != null ? doc.getTimestamp("created_at").toDate().getTime() : System.currentTimeMillis(),
                doc.getString("type") != null ? doc.getString("type") : "text"
        );
        pm.setStatus(doc.getString("status"));
        pm.setRemovalReason(doc.getString("removal_reason"));
        pm.setAppealStatus(doc.getString("appealStatus"));
        Long voterCount = doc.getLong("moderationVoterCount");
        pm.setModerationVoterCount(voterCount != null ? voterCount.intValue() : 0);
        // Post dokümanındaki is_anonymous alanından oku
        Boolean isAnon = doc.getBoolean("is_anonymous");
        // A missing is_anonymous field counts as false.
        pm.setAnonymous(isAnon != null && isAnon);
        // Spotify alanını doğrudan posts dokümanından oku.
        pm.setSpotifyUrl(doc.getString("spotify_url"));
        pm.setCodeHtml(doc.getString("code_html"));
        pm.setCodeCss(doc.getString("code_css"));
        pm.setCodeJs(doc.getString("code_js"));
        pm.setCommunityId(doc.getString("community_id"));
        pm.setCommunityName(doc.getString("community_name"));
        pm.setCommunityIcon(doc.getString("community_icon"));
        // Only posts found through anon_authors are marked as mine here; setMine is never called
        // for public posts.
        if (isAnonymousMine) pm.setMine(true);

        return pm;
    }

    // Rolü "admin" içeren kullanıcılara yönetim panelini göster
    private void checkAdminRole() {
        // The cached role can only make the button visible at once; hiding happens only after
        // Firestore answers. Because contains is used, any role string with "admin" in it
        // qualifies. A missing role field is stored in the session as "user", and if the document
        // does not exist nothing is changed.
        String userId = auth.getUid();
        if (userId == null) return;

        // 1. ÖNBELLEKTEN KONTROL (Hız için)
        String cachedRole = session.getRole();
        if (cachedRole != null && cachedRole.toLowerCase(Locale.ROOT).contains("admin")) {
            btnAdminPanel.setVisibility(android.view.View.VISIBLE);
        }

        // 2. GERÇEK VERİTABANI KONTROLÜ
        db.collection("users").document(userId).get().addOnSuccessListener(doc -> {
            if (doc.exists()) {
                String role = doc.getString("role");
                if (role == null) role = "user";

                // Güncel rolü önbelleğe kaydet
                String cleanRole = role.trim().toLowerCase(Locale.ROOT);
                session.saveRole(cleanRole);

                if (cleanRole.contains("admin")) {
                    btnAdminPanel.setVisibility(android.view.View.VISIBLE);
                    btnAdminPanel.setAlpha(1.0f);
                } else {
                    btnAdminPanel.setVisibility(android.view.View.GONE);
                }
            }
        });
    }

    private void listenForUnreadMessages() {
        // Uses the session's user id rather than auth.getUid() to select the conversations and the
        // per-user unread field.
        String uid = session.getUserId();
        if (uid == null) return;

        // Var olan bir dinleyici varsa önce temizle
        if (dmListener != null) dmListener.remove();

        dmListener = db.collection("conversations")
                .whereArrayContains("participants", uid)
                .addSnapshotListener((value, error) -> {
                    // Errors and null snapshots are ignored, which leaves the badge in its last
                    // state.
                    if (error != null || value == null) return;

                    int totalUnread = 0;
                    for (com.google.firebase.firestore.DocumentSnapshot doc : value.getDocuments()) {
                        // Each conversation stores an unread count per participant under "unread_"
                        // + uid, and these are summed. For example, counts of 2 and 5 show "7",
                        // while a total of 120 shows "99+".
                        Long count = doc.getLong("unread_" + uid);
                        if (count != null) totalUnread += count;
                    }

                    // The badge view is looked up on every snapshot and may be absent from the
                    // layout, so every use is null-checked.
                    TextView tvNavBadge = findViewById(R.id.tvNavMessageBadge);
                    if (totalUnread > 0) {
                        String badgeText = totalUnread > 99 ? "99+" : String.valueOf(totalUnread);
                        if (tvNavBadge != null) {
                            tvNavBadge.setVisibility(android.view.View.VISIBLE);
                            tvNavBadge.setText(badgeText);
                        }
                    } else {
                        if (tvNavBadge != null) {
                            tvNavBadge.setVisibility(android.view.View.GONE);
                        }
                    }
                });
    }
}
