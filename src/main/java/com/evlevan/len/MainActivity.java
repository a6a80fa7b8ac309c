package com.evlevan.len;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    private RecyclerView rvHomeFeed;
    private RecyclerView rvStories;
    private HomeFeedAdapter homeAdapter;
    private StoryAdapter storyAdapter;
    private List<PostModel> posts;
    private List<StoryModel> storyList;
    private SwipeRefreshLayout swipeRefresh;
    private SessionManager session;
    private FirebaseFirestore db;
    private DocumentSnapshot lastVisible;
    private boolean isLoading = false;
    private boolean hasMore = true;
    private static final int PAGE_SIZE = 10;
    /** Raised by each refresh, so a page asked for before it is not added after it. */
    private int feedGeneration;
    private static final int PREFETCH_THRESHOLD = 7;
    private static final double JITTER_STRENGTH = 0.40d;

    /** Filled at each refresh; HomeFeedAdapter adds a user blocked from a card. */
    Set<String> blockedIds = new HashSet<>();

    private ListenerRegistration dmListener;

    private String lastFeedUploaderId = null;

    private Set<String> shownPostIds = new HashSet<>();

    private List<String> topCategories = new ArrayList<>();

    private BroadcastReceiver downloadCompleteReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(FontScaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        db = FirebaseFirestore.getInstance();

        try {
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setCacheSizeBytes(com.google.firebase.firestore.FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                    .build();
            db.setFirestoreSettings(settings);
        } catch (Exception ignored) {}

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || session.getUserId() == null) {
            session.clearSession();
            FirebaseAuth.getInstance().signOut();
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        ThemeHelper.applyTheme(this);

        android.view.Window w = this.getWindow();
        w.setStatusBarColor(android.graphics.Color.BLACK);
        posts = new ArrayList<>();
        rvHomeFeed = findViewById(R.id.rvHomeFeed);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        homeAdapter = new HomeFeedAdapter(this, posts);
        LinearLayoutManager feedLm = new LinearLayoutManager(this);
        feedLm.setInitialPrefetchItemCount(4);
        rvHomeFeed.setLayoutManager(feedLm);
        rvHomeFeed.setHasFixedSize(true);
        rvHomeFeed.setItemViewCacheSize(8);
        rvHomeFeed.getRecycledViewPool().setMaxRecycledViews(0, 12);
        rvHomeFeed.setItemAnimator(null);
        rvHomeFeed.setAdapter(homeAdapter);

        rvStories = findViewById(R.id.rvStories);
        storyList = new ArrayList<>();
        storyAdapter = new StoryAdapter(this, storyList);
        rvStories.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvStories.setAdapter(storyAdapter);

        setupListeners();
        swipeRefresh.setOnRefreshListener(this::refreshFeed);

        swipeRefresh.post(() -> {
            swipeRefresh.setRefreshing(true);
            refreshFeed();
        });

        updateFcmToken();
        requestNotificationPermission();
        checkUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        float savedScale = FontScaleHelper.getScale(this);
        float currentScale = getResources().getConfiguration().fontScale;
        if (Math.abs(savedScale - currentScale) > 0.01f) {
            recreate();
            return;
        }

        findViewById(R.id.btnNavHome).setSelected(true);
        findViewById(R.id.btnNavUpload).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(false);
        findViewById(R.id.btnNavMessages).setSelected(false);
        findViewById(R.id.btnNavProfile).setSelected(false);

        ThemeHelper.applyTheme(this);
        listenForUnreadMessages();

        if (rvHomeFeed != null && homeAdapter != null) {
            rvHomeFeed.post(() -> {
                if (homeAdapter.getItemCount() > 0) {
                    homeAdapter.notifyItemRangeChanged(0, homeAdapter.getItemCount());
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dmListener != null) {
            dmListener.remove();
        }

        if (homeAdapter != null) homeAdapter.pauseAllPlayers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (homeAdapter != null) homeAdapter.releaseAllPlayers();

        unregisterDownloadReceiver();
    }

    private void listenForUnreadMessages() {
        String myId = session.getUserId();
        if (myId == null) {
            return;
        }

        if (dmListener != null) {
            dmListener.remove();
        }

        dmListener = db.collection("conversations")
                .whereArrayContains("participants", myId)
                .addSnapshotListener((value, error) -> {
                    if (value == null || error != null) {
                        return;
                    }

                    int totalUnread = 0;
                    for (DocumentSnapshot doc : value.getDocuments()) {
                        Long count = doc.getLong("unread_" + myId);
                        if (count != null) {
                            totalUnread += count;
                        }
                    }

                    TextView tvNavBadge = findViewById(R.id.tvNavMessageBadge);

                    if (totalUnread > 0) {
                        String badgeText = totalUnread > 99 ? "99+" : String.valueOf(totalUnread);

                        if (tvNavBadge != null) {
                            tvNavBadge.setVisibility(View.VISIBLE);
                            tvNavBadge.setText(badgeText);
                        }
                    } else {
                        if (tvNavBadge != null) {
                            tvNavBadge.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void loadRequiredIdsAndPosts() {
        String uid = session.getUserId();
        if (uid == null) {
            return;
        }
        db.collection("blocks").whereEqualTo("blocker_id", uid).get()
                .addOnCompleteListener(task -> {
                    blockedIds.clear();
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (DocumentSnapshot doc : task.getResult()) {
                            blockedIds.add(doc.getString("blocked_id"));
                        }
                    }
                    loadStories();
                    loadUserInterestsThenPosts();
                });
    }

    private void loadUserInterestsThenPosts() {
        String uid = session.getUserId();
        if (uid == null) {
            loadPosts();
            return;
        }
        db.collection("users").document(uid).get()
                .addOnCompleteListener(task -> {
                    topCategories.clear();
                    if (task.isSuccessful() && task.getResult() != null
                            && task.getResult().exists()) {
                        Object interestsObj = task.getResult().get("interests");
                        if (interestsObj instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> interests = (Map<String, Object>) interestsObj;

                            // Keep the three categories with the highest positive interest score
                            List<Map.Entry<String, Object>> entries = new ArrayList<>(interests.entrySet());
                            Collections.sort(entries, (a, b) -> {
                                double va = toDouble(a.getValue());
                                double vb = toDouble(b.getValue());
                                return Double.compare(vb, va);
                            });
                            for (Map.Entry<String, Object> e : entries) {
                                if (toDouble(e.getValue()) > 0 && topCategories.size() < 3) {
                                    topCategories.add(e.getKey());
                                }
                            }
                        }
                    }
                    isLoading = false;
                    loadPersonalizedFirstPage();
                });
    }

    private double toDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0d;
    }

    private void loadStories() {
        long dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;

        db.collection("stories")
                .whereGreaterThan("timestamp", dayAgo)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(20)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    storyList.clear();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        StoryModel story = doc.toObject(StoryModel.class);
                        if (story != null && !blockedIds.contains(story.getUserId())) {
                            story.setId(doc.getId());
                            storyList.add(story);
                        }
                    }
                    storyAdapter.notifyDataSetChanged();
                });
    }

    private void setupListeners() {
        View btnCommunities = findViewById(R.id.btnCommunities);
        if (btnCommunities != null) {
            btnCommunities.setOnClickListener(v ->
                    startActivity(new Intent(MainActivity.this, CommunitiesActivity.class)));
        }

        rvHomeFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {

            private long lastVideoCheck = 0;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Throttle video playback checks while scrolling
                long now = System.currentTimeMillis();
                if (now - lastVideoCheck > 120) {
                    lastVideoCheck = now;
                    homeAdapter.handleVideoPlayback(recyclerView);
                }

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null || isLoading || !hasMore) return;

                int totalItemCount = lm.getItemCount();
                int lastVisiblePosition = lm.findLastVisibleItemPosition();
                if (lastVisiblePosition >= totalItemCount - 1 - PREFETCH_THRESHOLD) {
                    loadPosts();
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    homeAdapter.handleVideoPlayback(recyclerView);
                }
            }
        });

        View btnHome = findViewById(R.id.btnNavHome);
        View btnUpload = findViewById(R.id.btnNavUpload);
        View btnSearch = findViewById(R.id.btnNavSearch);
        View btnProfile = findViewById(R.id.btnNavProfile);

        btnHome.setSelected(true);

        btnHome.setOnClickListener(v -> {
            updateNavSelection(v);
            refreshFeed();
        });

        btnUpload.setOnClickListener(v -> {
            updateNavSelection(v);
            startActivity(new Intent(MainActivity.this, UploadActivity.class));
        });

        btnSearch.setOnClickListener(v -> {
            updateNavSelection(v);
            startActivity(new Intent(MainActivity.this, SearchActivity.class));
        });

        findViewById(R.id.btnNavMessages).setOnClickListener(v -> {
            updateNavSelection(v);
            startActivity(new Intent(MainActivity.this, MessagesActivity.class));
        });

        btnProfile.setOnClickListener(v -> {
            updateNavSelection(v);
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
        });
    }

    private void updateNavSelection(View selectedView) {
        if (selectedView.isSelected()) return;

        findViewById(R.id.btnNavHome).setSelected(false);
        findViewById(R.id.btnNavUpload).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(false);
        findViewById(R.id.btnNavMessages).setSelected(false);
        findViewById(R.id.btnNavProfile).setSelected(false);

        selectedView.setSelected(true);

        String themeColorHex = session.getAppThemeColor();
        ThemeHelper.applyToBottomNav(this, android.graphics.Color.parseColor(themeColorHex));
    }

    private void loadPersonalizedFirstPage() {
        if (topCategories.isEmpty()) {
            loadPosts();
            return;
        }
        if (isLoading) return;
        isLoading = true;

        final int TARGET_TOTAL = 16;

        final int PERSONAL_TARGET = 8;
        final int DISCOVER_TARGET = TARGET_TOTAL - PERSONAL_TARGET;

        Query personalQ = db.collection("posts")
                .whereEqualTo("status", "approved")
                .whereIn("category", new ArrayList<>(topCategories))
                .orderBy("hotScore", Query.Direction.DESCENDING)
                .limit(TARGET_TOTAL);

        Query discoverQ = db.collection("posts")
                .whereEqualTo("status", "approved")
                .orderBy("hotScore", Query.Direction.DESCENDING)
                .limit(TARGET_TOTAL);

        // Low-scored posts below a random threshold, mixed in for exploration
        double randomThreshold = Math.random() * 2.0d;
        Query exploreQ = db.collection("posts")
                .whereEqualTo("status", "approved")
                .whereLessThan("hotScore", randomThreshold)
                .orderBy("hotScore", Query.Direction.DESCENDING)
                .limit(6);

        personalQ.get().addOnCompleteListener(t1 -> {
            final List<PostModel> personalPool = new ArrayList<>();
            if (t1.isSuccessful() && t1.getResult() != null) {
                for (DocumentSnapshot doc : t1.getResult().getDocuments()) {
                    PostModel p = parsePost(doc);
                    if (!blockedIds.contains(p.getUploaderId())) personalPool.add(p);
                }
            } else {
                Log.e("FeedAlgo", "Kisisel sorgu hatasi (index?): ", t1.getException());
            }

            discoverQ.get().addOnCompleteListener(t2 -> {
                final List<PostModel> discoverPool = new ArrayList<>();
                DocumentSnapshot lastDiscoverDoc = null;
                if (t2.isSuccessful() && t2.getResult() != null) {
                    List<DocumentSnapshot> docs = t2.getResult().getDocuments();
                    for (DocumentSnapshot doc : docs) {
                        PostModel p = parsePost(doc);
                        if (!blockedIds.contains(p.getUploaderId())) discoverPool.add(p);
                    }
                    if (!docs.isEmpty()) {
                        lastDiscoverDoc = docs.get(docs.size() - 1);
                    }
                }
                final DocumentSnapshot finalLastDiscoverDoc = lastDiscoverDoc;

                exploreQ.get().addOnCompleteListener(t3 -> {
                    final List<PostModel> explorePool = new ArrayList<>();
                    if (t3.isSuccessful() && t3.getResult() != null) {
                        for (DocumentSnapshot doc : t3.getResult().getDocuments()) {
                            PostModel p = parsePost(doc);
                            if (!blockedIds.contains(p.getUploaderId())) explorePool.add(p);
                        }
                    }
                    finishPersonalizedLoad(personalPool, discoverPool, explorePool, PERSONAL_TARGET, DISCOVER_TARGET, finalLastDiscoverDoc);
                });
            });
        });
    }

    private void finishPersonalizedLoad(List<PostModel> personalPool,
                                        List<PostModel> discoverPool,
                                        List<PostModel> explorePool,
                                        int personalTarget, int discoverTarget,
                                        DocumentSnapshot lastDiscoverDoc) {
        List<PostModel> merged = blendPools(personalPool, discoverPool, personalTarget, discoverTarget);

        if (merged.isEmpty()) {
            isLoading = false;
            loadPosts();
            return;
        }

        // Sorted before the explore posts go in, so the sort does not move them to the end
        applyJitter(merged);

        // Insert up to two explore posts at random positions, never in the first two slots
        Set<String> mergedIds = new HashSet<>();
        for (PostModel p : merged) mergedIds.add(p.getId());
        int inserted = 0;
        for (PostModel exp : explorePool) {
            if (inserted >= 2) break;
            if (mergedIds.contains(exp.getId())) continue;
            int insertPos = (int) (Math.random() * Math.max(1, merged.size() - 2)) + 2;
            insertPos = Math.min(insertPos, merged.size());
            merged.add(insertPos, exp);
            mergedIds.add(exp.getId());
            inserted++;
        }

        spreadByUploader(merged);

        java.util.Iterator<PostModel> it = merged.iterator();
        while (it.hasNext()) {
            PostModel p = it.next();
            if (shownPostIds.contains(p.getId())) it.remove();
        }
        if (merged.isEmpty()) {
            isLoading = false;
            lastVisible = lastDiscoverDoc;
            loadPosts();
            return;
        }
        for (PostModel p : merged) shownPostIds.add(p.getId());

        for (PostModel p : merged) {
            if (p.getImageUrl() != null && !p.getImageUrl().isEmpty()) {
                ImageLoader.prefetch(p.getImageUrl(), MainActivity.this);
            }
        }

        int startIdx = posts.size();
        posts.addAll(merged);
        homeAdapter.notifyItemRangeInserted(startIdx, merged.size());

        if (startIdx == 0) {
            rvHomeFeed.post(() -> homeAdapter.handleVideoPlayback(rvHomeFeed));
            rvHomeFeed.postDelayed(() -> homeAdapter.handleVideoPlayback(rvHomeFeed), 400);
        }

        // The next pages start from the top again; loadPosts skips the posts already shown
        lastVisible = null;
        isLoading = false;
        swipeRefresh.setRefreshing(false);
    }

    // Sorts by hot score with random noise proportional to the score's magnitude
    private void applyJitter(List<PostModel> list) {
        if (list.size() < 2) return;
        java.util.Map<String, Double> jitteredScore = new java.util.HashMap<>();
        for (PostModel p : list) {
            double base = p.getHotScore();
            double magnitude = Math.max(1.0d, Math.abs(base)) * JITTER_STRENGTH;
            double noise = (Math.random() * 2.0d - 1.0d) * magnitude;
            jitteredScore.put(p.getId(), base + noise);
        }
        java.util.Collections.sort(list, (a, b) -> {
            double sa = jitteredScore.get(a.getId());
            double sb = jitteredScore.get(b.getId());
            return Double.compare(sb, sa);
        });
    }

    // Alternates personal and discover posts, skipping duplicates
    private List<PostModel> blendPools(List<PostModel> personal, List<PostModel> discover,
                                       int personalTarget, int discoverTarget) {
        List<PostModel> result = new ArrayList<>();
        Set<String> usedIds = new HashSet<>();
        int pi = 0, di = 0, pCount = 0, dCount = 0;

        while ((pi < personal.size() && pCount < personalTarget)
                || (di < discover.size() && dCount < discoverTarget)) {
            while (pi < personal.size() && pCount < personalTarget) {
                PostModel p = personal.get(pi++);
                if (usedIds.contains(p.getId())) continue;
                result.add(p);
                usedIds.add(p.getId());
                pCount++;
                break;
            }
            while (di < discover.size() && dCount < discoverTarget) {
                PostModel p = discover.get(di++);
                if (usedIds.contains(p.getId())) continue;
                result.add(p);
                usedIds.add(p.getId());
                dCount++;
                break;
            }
        }
        return result;
    }

    private void loadPosts() {
        if (isLoading || !hasMore) return;
        isLoading = true;

        Query query;
        int fetchLimit = PAGE_SIZE;

        query = db.collection("posts").whereEqualTo("status", "approved");
        query = query.orderBy("hotScore", Query.Direction.DESCENDING);

        if (lastVisible != null) query = query.startAfter(lastVisible);

        final int generation = feedGeneration;
        query.limit(fetchLimit).get().addOnCompleteListener(task -> {
            if (generation != feedGeneration) return;
            if (task.isSuccessful() && task.getResult() != null) {
                List<DocumentSnapshot> documents = task.getResult().getDocuments();
                if (documents.size() < fetchLimit) hasMore = false;
                if (!documents.isEmpty()) {
                    lastVisible = documents.get(documents.size() - 1);

                    List<PostModel> newBatch = new ArrayList<>();
                    for (DocumentSnapshot doc : documents) {
                        PostModel p = parsePost(doc);

                        if (blockedIds.contains(p.getUploaderId())) continue;

                        if (shownPostIds.contains(p.getId())) continue;
                        newBatch.add(p);
                    }

                    if (newBatch.isEmpty() && hasMore) {
                        isLoading = false;
                        loadPosts();
                        return;
                    }

                    applyJitter(newBatch);

                    spreadByUploader(newBatch);

                    for (PostModel p : newBatch) shownPostIds.add(p.getId());

                    for (PostModel p : newBatch) {
                        if (p.getImageUrl() != null && !p.getImageUrl().isEmpty()) {
                            ImageLoader.prefetch(p.getImageUrl(), MainActivity.this);
                        }
                    }

                    int startIdx = posts.size();
                    posts.addAll(newBatch);
                    homeAdapter.notifyItemRangeInserted(startIdx, newBatch.size());
                }
            }
            isLoading = false;
            swipeRefresh.setRefreshing(false);
        });
    }

    // Reorders posts so that the same uploader does not appear twice in a row where possible
    private void spreadByUploader(List<PostModel> list) {
        if (list.size() < 2) return;

        LinkedList<PostModel> remaining = new LinkedList<>(list);
        List<PostModel> result = new ArrayList<>(list.size());
        String lastUploader = lastFeedUploaderId;

        while (!remaining.isEmpty()) {
            PostModel chosen = null;
            for (PostModel candidate : remaining) {
                String uid = candidate.getUploaderId();

                if (uid == null || !uid.equals(lastUploader)) {
                    chosen = candidate;
                    break;
                }
            }

            if (chosen == null) {
                chosen = remaining.getFirst();
            }
            result.add(chosen);
            remaining.remove(chosen);
            lastUploader = chosen.getUploaderId();
        }

        list.clear();
        list.addAll(result);
        if (!list.isEmpty()) {
            lastFeedUploaderId = list.get(list.size() - 1).getUploaderId();
        }
    }

    private PostModel parsePost(DocumentSnapshot doc) {
        long createdAt;
        Timestamp timestamp = doc.getTimestamp("created_at");
        if (timestamp != null) {
            createdAt = timestamp.toDate().getTime();
        } else {
            createdAt = System.currentTimeMillis();
        }

        PostModel p = new PostModel(doc.getId(), doc.getString("image_url"), doc.getString("video_url"), doc.getString("title"), doc.getString("description"), doc.getString("category"), doc.getString("uploader_name"), doc.getString("uploader_id"), doc.getString("uploader_avatar"), doc.getLong("likes") != null ? doc.getLong("likes").intValue() : 0, doc.getLong("comments") != null ? doc.getLong("comments").intValue() : 0, createdAt, doc.getString("type") != null ? doc.getString("type") : "text");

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
        return p;
    }

    private void refreshFeed() {
        feedGeneration++;
        posts.clear();
        shownPostIds.clear();
        lastFeedUploaderId = null;
        storyList.clear();
        lastVisible = null;
        hasMore = true;
        // Held until the interests are read, so the emptied list's layout starts no plain page first
        isLoading = true;
        homeAdapter.notifyDataSetChanged();
        storyAdapter.notifyDataSetChanged();
        loadRequiredIdsAndPosts();
    }

    private void updateFcmToken() {
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) return;
                        String token = task.getResult();
                        String userId = session.getUserId();
                        if (userId != null) {
                            db.collection("users").document(userId).update("fcmToken", token);
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
    }

    private void checkUpdate() {
        db.collection("config")
                .document("app_settings").get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        long latestVersion;
                        if (documentSnapshot.getLong("latest_version") != null) {
                            latestVersion = documentSnapshot.getLong("latest_version");
                        } else {
                            latestVersion = 1;
                        }

                        String updateUrl = documentSnapshot.getString("update_url");

                        boolean isForce;
                        if (documentSnapshot.getBoolean("is_force_update") != null && documentSnapshot.getBoolean("is_force_update")) {
                            isForce = true;
                        } else {
                            isForce = false;
                        }

                        long currentVersion = 1;
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            currentVersion = PackageInfoCompat.getLongVersionCode(pInfo);
                        } catch (Exception e) {
                            android.util.Log.w("MainActivity", "Uygulama sürümü okunamadı, varsayılan kullanılıyor", e);
                        }

                        if (latestVersion > currentVersion) {
                            showUpdateDialog(updateUrl, isForce);
                        }
                    }
                });
    }

    private void showUpdateDialog(String url, boolean isForceUpdate) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        View btnUpdateNow = dialog.findViewById(R.id.btnUpdateNow);
        View progressContainer = dialog.findViewById(R.id.progressContainer);
        ProgressBar progressBar = dialog.findViewById(R.id.updateProgressBar);
        TextView tvProgressPercent = dialog.findViewById(R.id.tvProgressPercent);

        btnUpdateNow.setOnClickListener(v -> {
            if (url != null) {
                btnUpdateNow.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                startDownload(url, progressBar, tvProgressPercent, dialog, isForceUpdate);
            }
        });

        if (isForceUpdate) {
            dialog.findViewById(R.id.btnUpdateLater).setVisibility(View.GONE);
        } else {
            dialog.findViewById(R.id.btnUpdateLater).setOnClickListener(v -> dialog.dismiss());
        }

        dialog.setCancelable(!isForceUpdate);
        dialog.show();
    }

    private void startDownload(String url, ProgressBar progressBar, TextView tvPercent, Dialog dialog, boolean isForce) {
        if (url == null || !url.startsWith("http")) {
            return;
        }

        unregisterDownloadReceiver();

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Len Güncelleme");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        File destination = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        if (destination.exists()) destination.delete();
        request.setDestinationUri(Uri.fromFile(destination));

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        if (manager == null) {
            return;
        }

        final long downloadId = manager.enqueue(request);

        // Polls the download status to update the progress bar
        new Thread(() -> {
            boolean downloading = true;
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);
                Cursor cursor = manager.query(q);

                if (cursor != null && cursor.moveToFirst()) {
                    int bytesDownloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int bytesTotalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                    if (bytesDownloadedIdx != -1 && bytesTotalIdx != -1) {
                        int bytes_downloaded = cursor.getInt(bytesDownloadedIdx);
                        int bytes_total = cursor.getInt(bytesTotalIdx);

                        if (statusIdx != -1) {
                            int status = cursor.getInt(statusIdx);
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                downloading = false;
                            }
                        }

                        if (bytes_total > 0) {
                            int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                            runOnUiThread(() -> {
                                progressBar.setProgress(dl_progress);
                                tvPercent.setText("%" + dl_progress);
                            });
                        }

                        if (statusIdx != -1 && cursor.getInt(statusIdx) == DownloadManager.STATUS_SUCCESSFUL) {
                            runOnUiThread(() -> {
                                if (dialog.isShowing()) {
                                    View pContainer = dialog.findViewById(R.id.progressContainer);
                                    if (pContainer != null) pContainer.setVisibility(View.GONE);

                                    TextView btnInstall = dialog.findViewById(R.id.btnInstallNow);
                                    if (btnInstall != null) {
                                        btnInstall.setVisibility(View.VISIBLE);
                                        btnInstall.setOnClickListener(v -> installApk(destination));
                                    }
                                }
                            });
                        }
                    }
                    cursor.close();
                } else {
                    // No row: the download was cancelled or removed. An empty cursor is closed too.
                    if (cursor != null) cursor.close();
                    downloading = false;
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    break;
                }
            }
        }).start();

        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completedId) {

                    if (isDownloadSuccessful(manager, downloadId)) {
                        runOnUiThread(() -> {
                            if (dialog.isShowing()) {
                                View pContainer = dialog.findViewById(R.id.progressContainer);
                                if (pContainer != null) pContainer.setVisibility(View.GONE);
                                TextView btnInstall = dialog.findViewById(R.id.btnInstallNow);
                                if (btnInstall != null) {
                                    btnInstall.setVisibility(View.VISIBLE);
                                    btnInstall.setOnClickListener(v -> installApk(destination));
                                }
                            }
                        });
                        installApk(destination);
                    } else {
                        runOnUiThread(() -> {
                            if (dialog.isShowing()) {
                                View pContainer = dialog.findViewById(R.id.progressContainer);
                                if (pContainer != null) pContainer.setVisibility(View.GONE);

                                View btnUpdate = dialog.findViewById(R.id.btnUpdateNow);
                                if (btnUpdate != null) btnUpdate.setVisibility(View.VISIBLE);

                                Toast.makeText(MainActivity.this, "İndirme başarısız oldu.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    unregisterDownloadReceiver();
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ContextCompat.registerReceiver(this, downloadCompleteReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private boolean isDownloadSuccessful(DownloadManager manager, long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        try (Cursor cursor = manager.query(q)) {
            if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusIdx != -1) {
                    int status = cursor.getInt(statusIdx);
                    return status == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
        }
        return false;
    }

    private void unregisterDownloadReceiver() {
        if (downloadCompleteReceiver != null) {
            try {
                unregisterReceiver(downloadCompleteReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            downloadCompleteReceiver = null;
        }
    }

    private void installApk(File file) {
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
