/*
 * Shows the signed-in user's conversations as a list, newest first, along with their unread total
 * on the messages badge. A Firestore snapshot listener on conversations that include the user
 * rebuilds the rows on each change. Rows whose partner profile is not yet in userCache keep the
 * name and color from the earlier row, and the missing profiles are fetched in batches and written
 * into those same row arrays in place. One background executor reads a saved JSON copy of the list
 * at start and rewrites it after each snapshot. convMap, keyed by partner id, is how every path
 * reaches the row array the adapter is showing.
 */
package com.evlevan.len;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesActivity extends AppCompatActivity {

    private RecyclerView rvConversations;
    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private SessionManager session;
    private SharedPreferences prefs;

    /**
     * Rows the adapter draws, each a 7-slot array: partner name, partner id, last message, avatar
     * URL, name color as #RRGGBB, last time in epoch millis as text, unread count as text.
     */
    private final List<String[]> conversations = new ArrayList<>();
    private ConversationAdapter adapter;

    /**
     * Partner user documents by id, filled by fetchUsers; a hit lets processConversations build
     * the row straight from the profile.
     */
    private final Map<String, DocumentSnapshot> userCache = new ConcurrentHashMap<>();
    /**
     * Partner ids whose users query is in flight, so a later snapshot does not ask for the same
     * profile again; each chunk's ids leave it on success or failure.
     */
    private final Set<String> fetchingIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Latest row array per partner id. It is the same object that sits in conversations, so
     * updateUserRow can rewrite its fields and only redraw. It also supplies the name, avatar and
     * color a row keeps while its profile is unknown.
     */
    private final Map<String, String[]> convMap = new ConcurrentHashMap<>();

    private ListenerRegistration convListener;
    /** Set once a live snapshot has filled the list; the cache's rows are not shown after that. */
    private boolean liveShown;

    /**
     * Moves adapter refreshes from the Firestore callbacks and the cache worker onto the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the cache read queued in onCreate runs before any save queued
     * later by a snapshot.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();

    @Override
    protected void onResume() {
        super.onResume();
        // Reset bottom nav states and set Messages as selected
        findViewById(R.id.btnNavHome).setSelected(false);
        findViewById(R.id.btnNavUpload).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(false);
        findViewById(R.id.btnNavMessages).setSelected(true);
        findViewById(R.id.btnNavProfile).setSelected(false);
        
        ThemeHelper.applyTheme(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        getWindow().setStatusBarColor(Color.BLACK);

        session = new SessionManager(this);
        ThemeHelper.applyTheme(this);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Applies the font once more 200 ms later, so views added to the content after the first
        // pass also get it.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        prefs = getSharedPreferences("messages_cache", MODE_PRIVATE);

        rvConversations = findViewById(R.id.rvConversations);
        rvConversations.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ConversationAdapter();
        rvConversations.setAdapter(adapter);

        // Reads the saved list off the main thread before the live listener starts; its result is
        // dropped if a snapshot has already been shown.
        executor.execute(this::loadFromLocalCache);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        ShapeableImageView imgNavProfile = findViewById(R.id.imgNavProfile);
        String avatarUrl = session.getAvatar();
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            ImageLoader.load(avatarUrl, imgNavProfile);
        }

        findViewById(R.id.btnNavMessages).setSelected(true);

        // Home only closes this screen, returning to the previous one on the back stack; the other
        // tabs open their screen and then close this one.
        findViewById(R.id.btnNavHome).setOnClickListener(v -> {
            v.setSelected(true);
            finish();
        });
        findViewById(R.id.btnNavSearch).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, SearchActivity.class));
            finish();
        });
        findViewById(R.id.btnNavMessages).setOnClickListener(v -> { /* Zaten buradayım */ });
        findViewById(R.id.btnNavUpload).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, UploadActivity.class));
            finish();
        });
        findViewById(R.id.btnNavProfile).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
        });

        startListening();
    }

    /**
     * Listens to every conversation whose participants array holds the current user; with no user
     * id nothing is registered. Any earlier registration is removed first, so only one listener
     * feeds the list.
     */
    private void startListening() {
        String myId = session.getUserId();
        if (myId == null) return;
        if (convListener != null) convListener.remove();

        convListener = db.collection("conversations")
                .whereArrayContains("participants", myId)
                .addSnapshotListener((value, error) -> {
                    if (error != null) {
                        Log.e("MessagesActivity", "Canlı dinleme hatası", error);
                        return;
                    }
                    if (value != null) {
                        processConversations(value.getDocuments(), myId);
                        
                        // Sums this user's per-conversation unread field over all documents,
                        // counting a missing field as zero. A total of 120 shows as 99+, and 0
                        // hides the badge.
                        int totalUnread = 0;
                        for (DocumentSnapshot doc : value.getDocuments()) {
                            Long count = doc.getLong("unread_" + myId);
                            if (count != null) totalUnread += count.intValue();
                        }
                        
                        TextView tvNavBadge = findViewById(R.id.tvNavMessageBadge);
                        if (tvNavBadge != null) {
                            if (totalUnread > 0) {
                                tvNavBadge.setVisibility(View.VISIBLE);
                                tvNavBadge.setText(totalUnread > 99 ? "99+" : String.valueOf(totalUnread));
                            } else {
                                tvNavBadge.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * Builds one row per conversation that has at least two participants and sorts the rows newest
     * first. It swaps them into the list on the main thread, then fetches partner profiles that
     * are neither cached nor in flight, and queues a cache save.
     */
    private void processConversations(List<DocumentSnapshot> docs, String myId) {
        List<String[]> newConversations = new ArrayList<>();
        List<String> idsToFetch = new ArrayList<>();

        for (DocumentSnapshot doc : docs) {
            List<String> participants = (List<String>) doc.get("participants");
            if (participants == null || participants.size() < 2) continue;

            // The partner is the other one of the first two participants: for [me, x] and for [x,
            // me] it is x.
            String otherId = participants.get(0).equals(myId) ? participants.get(1) : participants.get(0);
            Timestamp ts = doc.getTimestamp("last_time");
            // A missing last_time takes the current time, which sorts that row to the top.
            long time = ts != null ? ts.toDate().getTime() : System.currentTimeMillis();
            String displayMsg = doc.getString("last_message");
            if (displayMsg == null) displayMsg = "...";
            
            // Dinamik okunmamış mesaj sayısını al
            Long unreadCount = doc.getLong("unread_" + myId);
            // This user's unread count is kept as text in slot 6; a missing field becomes 0.
            String unreadStr = unreadCount != null ? String.valueOf(unreadCount) : "0";

            String[] data;
            if (userCache.containsKey(otherId)) {
                DocumentSnapshot uDoc = userCache.get(otherId);
                String avatar = uDoc.getString("avatar_url");
                // avatar_url wins; avatar is read only when avatar_url is missing or empty.
                if (avatar == null || avatar.isEmpty()) avatar = uDoc.getString("avatar");
                Long karma = uDoc.getLong("karma");
                long l = (karma != null) ? karma : 0;
                data = new String[]{uDoc.getString("username"), otherId, displayMsg, avatar, karmaToHex(l), String.valueOf(time), unreadStr};
            } else {
                // Eğer cache'de yoksa convMap üzerinden veya Firebase verilerinden kullan
                String[] prev = convMap.get(otherId);
                
                // Name stored on the conversation itself: u2_name when this user is
                // participants[0], else u1_name. It is used only when no earlier row has a
                // non-empty name, and the last fallback is User.
                String fbName = doc.getString(participants.get(0).equals(myId) ? "u2_name" : "u1_name");
                String keptName = (prev != null && prev[0] != null && !prev[0].isEmpty()) ? prev[0] : (fbName != null ? fbName : "User");
                String keptAvatar = (prev != null && prev.length > 3 && prev[3] != null) ? prev[3] : "";
                // With no earlier row, the avatar is empty and the name color is white until the
                // profile arrives.
                String keptColor = (prev != null && prev.length > 4 && prev[4] != null && !prev[4].isEmpty()) ? prev[4] : "#FFFFFF";
                
                data = new String[]{keptName, otherId, displayMsg, keptAvatar, keptColor, String.valueOf(time), unreadStr};
                if (!fetchingIds.contains(otherId)) idsToFetch.add(otherId);
            }
            newConversations.add(data);
            // The new array replaces the partner's entry, so updateUserRow patches the row now on
            // screen.
            convMap.put(otherId, data);
        }

        // Newest first by slot 5: rows with times 1000 and 2000 come out as 2000, then 1000.
        Collections.sort(newConversations, (a, b) -> Long.compare(Long.parseLong(b[5]), Long.parseLong(a[5])));

        runOnUiThread(() -> {
            liveShown = true;
            conversations.clear();
            conversations.addAll(newConversations);
            adapter.notifyDataSetChanged();
        });

        if (!idsToFetch.isEmpty()) fetchUsers(idsToFetch);
        // Persists the list so the next launch can show it at once. The worker gets this list,
        // which nothing changes afterwards, not the one the screen shows.
        executor.execute(() -> saveToLocalCache(newConversations));
    }

    /**
     * Marks all ids as in flight, then queries users by document id in chunks of at most 10, so 23
     * ids go out as 10, 10 and 3. Each profile found is cached and patched into its row. A chunk's
     * ids leave the in-flight set on success or failure, so an id that was not found or failed is
     * requested again on a later snapshot.
     */
    private void fetchUsers(List<String> ids) {
        fetchingIds.addAll(ids);
        for (int i = 0; i < ids.size(); i += 10) {
            List<String> chunk = ids.subList(i, Math.min(i + 10, ids.size()));
            db.collection("users").whereIn(FieldPath.documentId(), chunk).get()
                    .addOnSuccessListener(snaps -> {
                        for (DocumentSnapshot d : snaps) {
                            userCache.put(d.getId(), d);
                            updateUserRow(d);
                        }
                        fetchingIds.removeAll(chunk);
                    })
                    .addOnFailureListener(e -> fetchingIds.removeAll(chunk));
        }
    }

    /**
     * Writes the profile's name, avatar and color into the partner's current row array in place,
     * and ignores a partner with no row in convMap. Because conversations holds the same arrays, a
     * posted full redraw is enough.
     */
    private void updateUserRow(DocumentSnapshot d) {
        String uId = d.getId();
        String[] data = convMap.get(uId);
        if (data == null) return;

        String avatarUrl = d.getString("avatar_url");
        if (avatarUrl == null || avatarUrl.isEmpty()) avatarUrl = d.getString("avatar");

        data[0] = d.getString("username");
        data[3] = avatarUrl;
        Long karma = d.getLong("karma");
        data[4] = karmaToHex(karma != null ? karma : 0);

        // Empty avatars and the text null are not prefetched, matching the checks in
        // onBindViewHolder.
        if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
            ImageLoader.prefetch(avatarUrl, this);
        }
        handler.post(() -> adapter.notifyDataSetChanged());
    }

    /**
     * Turns the color LenPointLevel gives for a karma value into #RRGGBB text with the alpha byte
     * dropped, so 0xFF00FF00 becomes #00FF00.
     */
    private String karmaToHex(long karma) {
        int color = LenPointLevel.getColor(karma);
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Runs on the executor and rebuilds rows from the JSON array of arrays stored under conv_list_
     * plus the user id. Absent or null slots become empty text, or 0 for the time and unread
     * slots, and a time of 0 later hides the clock. Any parse error drops the whole cached list.
     */
    private void loadFromLocalCache() {
        String myId = session.getUserId();
        if (myId == null) return;
        String data = prefs.getString("conv_list_" + myId, null);
        if (data == null) return;

        try {
            org.json.JSONArray arr = new org.json.JSONArray(data);
            List<String[]> cached = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONArray item = arr.getJSONArray(i);
                String[] c = new String[7];
                for (int j = 0; j < 7; j++) {
                    c[j] = item.optString(j, j >= 5 ? "0" : "");
                }
                cached.add(c);
                // Rows the live listener already built stay the ones it updates.
                convMap.putIfAbsent(c[1], c);
                if (c[3] != null && !c[3].isEmpty() && !c[3].equals("null")) {
                    ImageLoader.prefetch(c[3], this);
                }
            }
            handler.post(() -> {
                // The live list, once shown, is newer than the cache.
                if (liveShown) return;
                conversations.clear();
                conversations.addAll(cached);
                adapter.notifyDataSetChanged();
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores rows as a JSON array of string arrays under the per-user key, writing null slots as
     * empty text; apply() saves asynchronously.
     */
    private void saveToLocalCache(List<String[]> rows) {
        String myId = session.getUserId();
        if (myId == null) return;
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (String[] c : rows) {
                org.json.JSONArray item = new org.json.JSONArray();
                for (String s : c) item.put(s != null ? s : "");
                arr.put(item);
            }
            prefs.edit().putString("conv_list_" + myId, arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (convListener != null) convListener.remove();
        // shutdown lets the cache tasks already queued finish but accepts no new ones.
        executor.shutdown();
    }

    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        android.widget.TextView name, msg, tvTime, tvUnreadCount;
        android.widget.ImageView img;

        public ConversationViewHolder(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.tvUsername);
            msg = v.findViewById(R.id.tvLastMessage);
            img = v.findViewById(R.id.imgProfile);
            tvTime = v.findViewById(R.id.tvTime);
            tvUnreadCount = v.findViewById(R.id.tvUnreadCount);
        }
    }

    /**
     * Draws rows straight from the conversations list, reading each slot by its index.
     */
    class ConversationAdapter extends RecyclerView.Adapter<ConversationViewHolder> {
        @Override
        public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup p, int v) {
            return new ConversationViewHolder(
                    LayoutInflater.from(p.getContext()).inflate(R.layout.item_conversation, p, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
            FontHelper.applyFont(holder.itemView);
            String[] c = conversations.get(position);
            holder.name.setText(c[0]);
            holder.msg.setText(c[2]);
            
            // Okunmamış sayaç kontrolü ve ekleme
            try {
                int unread = Integer.parseInt(c[6]);
                if (unread > 0) {
                    holder.tvUnreadCount.setVisibility(View.VISIBLE);
                    holder.tvUnreadCount.setText(String.valueOf(unread));
                } else {
                    holder.tvUnreadCount.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.tvUnreadCount.setVisibility(View.GONE);
            }

            // Slot 5 is epoch millis, and a positive value shows only as local hour and minute.
            long time = Long.parseLong(c[5]);
            if (time > 0) {
                holder.tvTime.setVisibility(View.VISIBLE);
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm",
                        java.util.Locale.getDefault());
                holder.tvTime.setText(sdf.format(new java.util.Date(time)));
            } else {
                holder.tvTime.setVisibility(View.GONE);
            }

            // Slot 4 must be a color string Color.parseColor accepts, such as #00FF00; anything
            // else falls back to white.
            try {
                holder.name.setTextColor(Color.parseColor(c[4]));
            } catch (Exception e) {
                holder.name.setTextColor(Color.WHITE);
            }

            if (holder.img != null) {
                if (c[3] != null && !c[3].isEmpty() && !c[3].equals("null")) {
                    ImageLoader.load(c[3], holder.img);
                } else {
                    holder.img.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            }

            // Sends the row's partner name, id and avatar to ChatActivity. The lambda holds this
            // row's array, so it passes any values updateUserRow has since written into it.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(MessagesActivity.this, ChatActivity.class);
                intent.putExtra("receiver_name", c[0]);
                intent.putExtra("receiver_id", c[1]);
                intent.putExtra("receiver_avatar", c[3]);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return conversations.size();
        }
    }
}
