/*
 * Lets the signed-in user send one post, described by intent extras, to people they follow, or
 * pass a text version to the system share sheet. Follow records are read first, then the matching
 * user profiles are fetched in batches into followingUsers. filteredList is copied from it, and
 * the search box narrows filteredList; the adapter draws rows only from filteredList. Sending
 * writes a message document, and after that write succeeds it merges a conversation summary under
 * the same chat id. sentIds is shared by the send path and the adapter, so a row's button state
 * survives rebinding.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostShareActivity extends AppCompatActivity {

    private EditText etSearchUser;
    private ListView listUsers;
    private FirebaseFirestore db;
    private String myId, myUsername;

    // Paylaşılacak Post Bilgileri
    private String postId, postTitle, postImageUrl, postVideoUrl, uploaderName;

    /**
     * followingUsers holds every profile fetched so far, while filteredList is the visible subset;
     * both are changed on the main thread by listeners and the search watcher.
     */
    private List<DocumentSnapshot> followingUsers = new ArrayList<>();
    private List<DocumentSnapshot> filteredList = new ArrayList<>();
    // Users the post was sent to; their rows stay sent when rebound
    private final java.util.Set<String> sentIds = new java.util.HashSet<>();
    private UserShareAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.BLACK);
        setContentView(R.layout.activity_post_share);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Fontu kısa bir gecikmeyle yeniden uygula
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);

        db = FirebaseFirestore.getInstance();
        // With no signed-in user this is null, and loadFollowingUsers returns at once, leaving the
        // list empty.
        myId = FirebaseAuth.getInstance().getUid();
        myUsername = new SessionManager(this).getUsername();

        // Gelen verileri al
        postId = getIntent().getStringExtra("post_id");
        postTitle = getIntent().getStringExtra("post_title");
        postImageUrl = getIntent().getStringExtra("post_image");
        postVideoUrl = getIntent().getStringExtra("post_video");
        uploaderName = getIntent().getStringExtra("uploader_name");

        etSearchUser = findViewById(R.id.etSearchUser);
        listUsers = findViewById(R.id.listUsers);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        Button btnExternalShare = findViewById(R.id.btnExternalShare);
        // The external share button may be missing from the layout; in that case no listener is
        // set and only in-app sending is offered.
        if (btnExternalShare != null) {
            btnExternalShare.setOnClickListener(v -> shareExternally());
        }

        // The adapter must be attached before loading starts, because the query callbacks call
        // adapter.notifyDataSetChanged.
        adapter = new UserShareAdapter();
        listUsers.setAdapter(adapter);

        loadFollowingUsers();

        etSearchUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; trimming means a query of only spaces counts as empty
                // and shows every loaded user.
                filterUsers(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Runs two stages: a follows query by follower_id yields the followed ids, then users
     * documents are fetched by document id for those ids.
     */
    private void loadFollowingUsers() {
        if (myId == null)
            return;
        // 1. Önce takip ettiklerimi bul
        db.collection("follows").whereEqualTo("follower_id", myId).get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    List<String> followingIds = new ArrayList<>();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        followingIds.add(doc.getString("following_id"));
                    }

                    // With no follows, a toast is shown and both lists stay empty.
                    if (followingIds.isEmpty()) {
                        Toast.makeText(this, "Henüz kimseyi takip etmiyorsun.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 2. ID'lere karşılık gelen kullanıcı profillerini çek
                    // (FieldPath.documentId() kullanıyoruz)
                    // A whereIn query takes a limited number of values, so the ids go in chunks of 10.
                    followingUsers.clear();
                    // For 23 ids this issues three queries over subList ranges 0–10, 10–20 and
                    // 20–23, since Math.min caps the last end at 23. The queries run in parallel,
                    // so rows appear in the order the responses arrive.
                    for (int i = 0; i < followingIds.size(); i += 10) {
                        db.collection("users").whereIn(FieldPath.documentId(), followingIds.subList(i, Math.min(i + 10, followingIds.size()))).get()
                                .addOnSuccessListener(userDocs -> {
                                    // The full list grows by each chunk, and the filtered list is
                                    // rebuilt with it. This shows everyone, even if a search was
                                    // typed before the data arrived.
                                    followingUsers.addAll(userDocs.getDocuments());
                                    filteredList.clear();
                                    filteredList.addAll(followingUsers);
                                    adapter.notifyDataSetChanged();
                                });
                    }
                });
    }

    /**
     * Rebuilds filteredList from followingUsers with a case-insensitive substring match, so "ALI"
     * matches "kalinka". When the query is non-empty, users with no username field are dropped.
     */
    private void filterUsers(String query) {
        filteredList.clear();
        if (query.isEmpty()) {
            filteredList.addAll(followingUsers);
        } else {
            String q = query.toLowerCase();
            for (DocumentSnapshot doc : followingUsers) {
                String username = doc.getString("username");
                if (username != null && username.toLowerCase().contains(q)) {
                    filteredList.add(doc);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes a shared-post message to the row's user and updates that row's button; myId must be
     * non-null here.
     */
    private void sendPostToUser(DocumentSnapshot userDoc, Button btn) {
        String receiverId = userDoc.getId();
        String receiverName = userDoc.getString("username");

        // 1. CHAT ID
        String chatId = (myId.compareTo(receiverId) < 0) ? (myId + "_" + receiverId) : (receiverId + "_" + myId);

        // 2. MESAJ KAYDI
        DocumentReference msgRef = db.collection("messages").document();
        String docId = msgRef.getId();

        Map<String, Object> msgMap = new HashMap<>();
        msgMap.put("doc_id", docId);
        msgMap.put("chat_id", chatId);
        msgMap.put("sender_id", myId);
        msgMap.put("receiver_id", receiverId);
        msgMap.put("sender_name", myUsername);
        msgMap.put("receiver_name", receiverName);

        String content = "GÖNDERİ PAYLAŞILDI: " + postTitle;
        msgMap.put("content", content);

        // POST VERİLERİ
        msgMap.put("shared_post_id", postId);
        msgMap.put("shared_uploader_name", uploaderName);

        // Görsel varsa URL'sini ekle
        if (postImageUrl != null && !postImageUrl.isEmpty()) {
            msgMap.put("image_url", postImageUrl);
        }

        // The server fills in created_at at write time, so ordering does not depend on the device
        // clock.
        msgMap.put("created_at", FieldValue.serverTimestamp());
        msgMap.put("is_seen", false);

        // Butonu gönderildi durumuna getir
        sentIds.add(receiverId);
        btn.setEnabled(false);
        btn.setText("Gönderildi");
        btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.GRAY));

        // The conversation summary is only updated after the message write succeeds, and it uses
        // the same content string. A failed write says so and makes the row sendable again.
        msgRef.set(msgMap).addOnSuccessListener(aVoid -> {
            Toast.makeText(this, receiverName + " kişisine gönderildi!", Toast.LENGTH_SHORT).show();
            updateConversationSummary(chatId, receiverId, receiverName, content);
        }).addOnFailureListener(e -> {
            // Removing the id and rebinding resets this user's row to "Gönder" so the send can be
            // retried.
            sentIds.remove(receiverId);
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "Gönderilemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Keeps one conversations document per pair, keyed by chatId. participants is sorted the same
     * way chatId orders the ids, so u1_name always belongs to participants[0].
     */
    private void updateConversationSummary(String chatId, String receiverId, String receiverName, String lastMsg) {
        List<String> participants = new ArrayList<>();
        participants.add(myId);
        participants.add(receiverId);
        Collections.sort(participants);

        Map<String, Object> conv = new HashMap<>();
        conv.put("participants", participants);
        conv.put("last_message", lastMsg);
        conv.put("last_time", FieldValue.serverTimestamp());

        // If myId is "a3" and the receiver is "b7", the sorted list starts with myId, so u1_name
        // is my name and u2_name is the receiver's.
        if (participants.get(0).equals(myId)) {
            conv.put("u1_name", myUsername);
            conv.put("u2_name", receiverName);
        } else {
            conv.put("u1_name", receiverName);
            conv.put("u2_name", myUsername);
        }
        // Merge replaces only the fields in conv and keeps any others on an existing document. The
        // result of this write is not observed.
        db.collection("conversations").document(chatId).set(conv, SetOptions.merge());
    }

    // --- DIŞ PAYLAŞIM ---
    private void shareExternally() {
        // The text contains only the post title and uploader name, with no link or media address.
        String shareText = "Bak ne buldum: " + postTitle + "\n\n";
        shareText += "@" + uploaderName + " tarafından paylaşıldı.";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Paylaş");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        // createChooser shows the app picker on each share instead of reusing a default app.
        startActivity(Intent.createChooser(shareIntent, "Şununla Paylaş:"));
    }

    // --- ADAPTER ---
    class UserShareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredList.size();
        }

        @Override
        public Object getItem(int p) {
            return filteredList.get(p);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when none is recycled; otherwise the passed-in row is reused
            // and fully rebound below.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_user_share, parent, false);

            // The font is applied again on each bind, recycled rows included.
            com.evlevan.len.FontHelper.applyFont(convertView);
            DocumentSnapshot doc = filteredList.get(position);

            ImageView imgAvatar = convertView.findViewById(R.id.imgUserAvatar);
            TextView tvUsername = convertView.findViewById(R.id.tvUsername);
            TextView tvRole = convertView.findViewById(R.id.tvUserRole);
            Button btnSend = convertView.findViewById(R.id.btnSendPost);

            tvUsername.setText("@" + doc.getString("username"));
            // If role is missing, getString returns null and the TextView shows nothing.
            tvRole.setText(doc.getString("role"));

            String avatar = doc.getString("avatar_url");
            if (avatar != null && !avatar.isEmpty()) {
                ImageLoader.load(avatar, imgAvatar);
            } else {
                imgAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }

            // Geri dönüştürülen satırlar için buton durumunu satırın kullanıcısına göre kur
            boolean sent = sentIds.contains(doc.getId());
            btnSend.setEnabled(!sent);
            // Rows are recycled, so every bind sets the button from this row's user: sent or
            // unsent. Otherwise a row reused for another user could show a stale "Gönderildi".
            btnSend.setText(sent ? "Gönderildi" : "Gönder");
            btnSend.setBackgroundTintList(android.content.res.ColorStateList.valueOf(sent ? Color.GRAY : Color.WHITE)); // Beyaz buton, gönderildiyse gri
            btnSend.setTextColor(Color.BLACK);

            // The listener is replaced on each bind, so a recycled row sends to the user it
            // currently shows, with this row's own button.
            btnSend.setOnClickListener(v -> sendPostToUser(doc, btnSend));

            return convertView;
        }
    }
}
