package com.evlevan.len;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;
    private ListenerRegistration dmListener;
    private EditText etSearch;
    private GridView gridResults;
    private TextView tvResultCount;
    private SearchGridAdapter adapter;
    private UserAdapter userAdapter;
    private List<PostModel> results = new ArrayList<>();
    private List<DocumentSnapshot> userResults = new ArrayList<>();
    private String currentTab = "reels";
    private TextView tabReels, tabAccounts;

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.btnNavHome).setSelected(false);
        findViewById(R.id.btnNavUpload).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(true);
        findViewById(R.id.btnNavMessages).setSelected(false);
        findViewById(R.id.btnNavProfile).setSelected(false);
        ThemeHelper.applyTheme(this);
        listenForUnreadMessages();
    }

    private void listenForUnreadMessages() {
        String uid = session.getUserId();
        if (uid == null) return;
        if (dmListener != null) dmListener.remove();

        dmListener = db.collection("conversations")
                .whereArrayContains("participants", uid)
                .addSnapshotListener((value, error) -> {
                    if (value == null || error != null) return;
                    int totalUnread = 0;
                    for (DocumentSnapshot doc : value.getDocuments()) {
                        Long count = doc.getLong("unread_" + uid);
                        if (count != null) {
                            totalUnread += count.intValue();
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
                        if (tvNavBadge != null) tvNavBadge.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dmListener != null) dmListener.remove();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        setContentView(R.layout.activity_search);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Re-apply the font once the views have been laid out
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);
        ThemeHelper.applyTheme(this);

        etSearch = findViewById(R.id.etSearch);
        gridResults = findViewById(R.id.gridResults);
        tvResultCount = findViewById(R.id.tvResultCount);
        TextView btnBack = findViewById(R.id.btnBack);

        adapter = new SearchGridAdapter();
        userAdapter = new UserAdapter();
        gridResults.setAdapter(adapter);

        tabReels = findViewById(R.id.tabReels);
        tabAccounts = findViewById(R.id.tabAccounts);

        tabReels.setOnClickListener(v -> {
            currentTab = "reels";
            updateTabUI();
            String q = etSearch.getText().toString().trim();
            if (q.length() >= 2) search(q); else loadExplore();
        });

        tabAccounts.setOnClickListener(v -> {
            currentTab = "accounts";
            updateTabUI();
            String q = etSearch.getText().toString().trim();
            if (q.length() >= 2) {
                search(q);
            } else {
                userResults.clear();
                userAdapter.notifyDataSetChanged();
                tvResultCount.setVisibility(View.GONE);
            }
        });

        loadExplore();
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        findViewById(R.id.btnNavSearch).setSelected(true);
        findViewById(R.id.btnNavHome).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavSearch).setSelected(false);
            finish();
        });

        findViewById(R.id.btnNavMessages).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavSearch).setSelected(false);
            startActivity(new Intent(this, MessagesActivity.class));
            finish();
        });

        findViewById(R.id.btnNavUpload).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavSearch).setSelected(false);
            startActivity(new Intent(this, UploadActivity.class));
            finish();
        });

        findViewById(R.id.btnNavProfile).setOnClickListener(v -> {
            v.setSelected(true);
            findViewById(R.id.btnNavSearch).setSelected(false);
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
        });

        gridResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentTab.equals("reels")) {
                    if (position < 0 || position >= results.size()) return;
                    PostModel post = results.get(position);
                    Intent intent = new Intent(SearchActivity.this, PostDetailActivity.class);
                    intent.putExtra("post_id", post.getId());
                    startActivity(intent);
                } else {
                    DocumentSnapshot userDoc = userResults.get(position);
                    Intent intent = new Intent(SearchActivity.this, UserProfileActivity.class);
                    intent.putExtra("target_uid", userDoc.getId());
                    intent.putExtra("uploader_name", userDoc.getString("username"));
                    startActivity(intent);
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchRunnable != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                String query = s.toString().trim();
                if (query.length() < 2) {
                    if (currentTab.equals("reels")) {
                        loadExplore();
                    } else {
                        userResults.clear();
                        userAdapter.notifyDataSetChanged();
                    }
                    tvResultCount.setVisibility(View.GONE);
                    return;
                }

                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        search(query);
                    }
                };
                searchHandler.postDelayed(searchRunnable, 400);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private Runnable searchRunnable;
    private Handler searchHandler = new Handler(Looper.getMainLooper());

    private void loadExplore() {
        db.collection("posts")
                .whereEqualTo("status", "approved")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(40)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<PostModel> fetchedResults = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        fetchedResults.add(parsePost(doc));
                    }
                    Collections.shuffle(fetchedResults);
                    results.clear();
                    results.addAll(fetchedResults);
                    adapter.notifyDataSetChanged();
                });
    }

    private PostModel parsePost(DocumentSnapshot doc) {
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
                doc.getLong("likes") != null
                        ? doc.getLong("likes").intValue() : 0,
                doc.getLong("comments") != null
                        ? doc.getLong("comments").intValue() : 0,
                createdAt,
                doc.getString("type") != null ? doc.getString("type") : "text"
        );
        return p;
    }

    private void updateTabUI() {
        if (currentTab.equals("reels")) {
            tabReels.setTextColor(Color.WHITE);
            tabReels.setTypeface(null, android.graphics.Typeface.BOLD);
            tabAccounts.setTextColor(Color.parseColor("#666666"));
            tabAccounts.setTypeface(null, android.graphics.Typeface.NORMAL);
            gridResults.setNumColumns(2);
            gridResults.setAdapter(adapter);
        } else {
            tabAccounts.setTextColor(Color.WHITE);
            tabAccounts.setTypeface(null, android.graphics.Typeface.BOLD);
            tabReels.setTextColor(Color.parseColor("#666666"));
            tabReels.setTypeface(null, android.graphics.Typeface.NORMAL);
            gridResults.setNumColumns(1);
            gridResults.setAdapter(userAdapter);
        }
    }

    private void search(String query) {
        if (currentTab.equals("reels")) {
            searchPosts(query);
        } else {
            searchUsers(query);
        }
    }

    private void searchPosts(String query) {
        db.collection("posts")
                .whereEqualTo("status", "approved")
                .orderBy("description")
                .startAt(query)
                .endAt(query + "\uf8ff")
                .limit(40)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // A late answer to a query no longer typed, or of the other tab, is dropped
                    if (!currentTab.equals("reels") || !query.equals(etSearch.getText().toString().trim())) return;
                    List<PostModel> fetchedResults = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        fetchedResults.add(parsePost(doc));
                    }
                    Collections.shuffle(fetchedResults);
                    results.clear();
                    results.addAll(fetchedResults);
                    tvResultCount.setText(results.size() + " sonu\u00e7 bulundu");
                    tvResultCount.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }).addOnFailureListener(e -> Toast.makeText(this, "Arama hatas\u0131: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void searchUsers(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        db.collection("users")
                .orderBy("username_lower")
                .startAt(q)
                .endAt(q + "\uf8ff")
                .limit(40)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (currentTab.equals("reels") || !query.equals(etSearch.getText().toString().trim())) return;
                    userResults.clear();
                    userResults.addAll(queryDocumentSnapshots.getDocuments());
                    tvResultCount.setText(userResults.size() + " kullan\u0131c\u0131 bulundu");
                    tvResultCount.setVisibility(View.VISIBLE);
                    userAdapter.notifyDataSetChanged();
                }).addOnFailureListener(e -> Toast.makeText(this, "Arama hatas\u0131: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    class UserAdapter extends BaseAdapter {
        @Override public int getCount() { return userResults.size(); }
        @Override public Object getItem(int position) { return userResults.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_user, parent, false);
            }
            DocumentSnapshot user = userResults.get(position);
            ImageView imgAvatar = convertView.findViewById(R.id.imgUserAvatar);
            TextView tvName = convertView.findViewById(R.id.tvUserName);
            tvName.setText(user.getString("username"));
            String avatar = user.getString("avatar");
            if (avatar == null || avatar.isEmpty()) avatar = user.getString("avatar_url");
            ImageLoader.load(avatar, imgAvatar);
            FontHelper.applyFont(convertView);
            return convertView;
        }
    }

    class SearchGridAdapter extends BaseAdapter {
        @Override public int getCount() { return results.size(); }
        @Override public Object getItem(int position) { return results.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_grid_post, parent, false);
            }
            PostModel post = results.get(position);
            ImageView imgGrid = convertView.findViewById(R.id.imgGrid);
            TextView tvGridTitle = convertView.findViewById(R.id.tvGridTitle);
            TextView tvGridText = convertView.findViewById(R.id.tvGridText);

            if ("text".equals(post.getType())) {
                imgGrid.setVisibility(View.GONE);
                ImageLoader.load(null, imgGrid);
                tvGridText.setVisibility(View.VISIBLE);
                tvGridText.setText(post.getDescription());
            } else {
                imgGrid.setVisibility(View.VISIBLE);
                tvGridText.setVisibility(View.GONE);
                ImageLoader.load(post.getImageUrl(), imgGrid);
            }
            tvGridTitle.setText(post.getTitle());
            FontHelper.applyFont(convertView);
            return convertView;
        }
    }
}
