/*
 * Shows either a user's followers or the users that user follows, chosen by the "type" extra, in a
 * RecyclerView. loadUsers queries the follows collection for documents whose id field matches the
 * "user_id" extra. For each match, fetchUserInfo loads that user's document from users. Each
 * loaded user is appended to userList, which the adapter shares by reference, and the whole list
 * is refreshed. Tapping a row opens UserProfileActivity for that user.
 */
package com.evlevan.len;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

public class FollowListActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private String targetUserId;
    private String type; // "followers" ise takipçiler, değilse takip edilenler
    private RecyclerView rvUserList;
    private UserAdapter adapter;
    /**
     * The adapter holds this same list, so additions show up after a notify; rows appear in the
     * order the lookups finish, not in query order.
     */
    private List<UserModel> userList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        setContentView(R.layout.activity_follow_list);
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Fonts are applied again after 200 ms, so views present by then also get the selected
        // typeface.
        new android.os.Handler().postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);

        db = FirebaseFirestore.getInstance();
        ThemeHelper.applyTheme(this);

        targetUserId = getIntent().getStringExtra("user_id");
        type = getIntent().getStringExtra("type");

        TextView tvTitle = findViewById(R.id.tvTitle);
        // Any type other than "followers" gets the following title.
        tvTitle.setText(type.equals("followers") ? "Takipçiler" : "Takip Edilenler");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvUserList = findViewById(R.id.rvUserList);
        rvUserList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserAdapter(userList);
        rvUserList.setAdapter(adapter);

        loadUsers();
    }

    private void loadUsers() {
        // For followers, follows documents whose following_id is the target are matched, and their
        // follower_id is read; otherwise the two fields swap roles.
        String idSearchField = type.equals("followers") ? "following_id" : "follower_id";
        String idToFetch = type.equals("followers") ? "follower_id" : "following_id";

        db.collection("follows")
                .whereEqualTo(idSearchField, targetUserId)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Each follow document starts its own separate users lookup.
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        String userId = doc.getString(idToFetch);
                        if (userId != null) {
                            fetchUserInfo(userId);
                        }
                    }
                });
    }

    private void fetchUserInfo(String userId) {
        db.collection("users").document(userId).get()
                .addOnSuccessListener(doc -> {
                    // A follow pointing to a user with no document adds no row.
                    if (doc.exists()) {
                        UserModel user = new UserModel(
                                doc.getId(),
                                doc.getString("username"),
                                doc.getString("avatar_url")
                        );
                        userList.add(user);
                        // Every single arrival refreshes the whole list.
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private static class UserModel {
        String id, username, avatarUrl;
        UserModel(String id, String username, String avatarUrl) {
            this.id = id; this.username = username; this.avatarUrl = avatarUrl;
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private List<UserModel> users;

        UserAdapter(List<UserModel> users) { this.users = users; }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            // Pozisyon sorunu için güvenlik kontrolü
            int currentPos = holder.getAdapterPosition();
            // The position can be NO_POSITION while the list is changing, and then the row is left
            // as it is.
            if (currentPos == RecyclerView.NO_POSITION) return;

            UserModel user = users.get(currentPos);
            holder.tvUserName.setText(user.username);

            if (user.avatarUrl != null && !user.avatarUrl.isEmpty()) {
                // Only non-empty URLs are loaded; otherwise the placeholder is set, which also
                // replaces any avatar left over from a recycled row.
                ImageLoader.load(user.avatarUrl, holder.imgUserAvatar);
            } else {
                holder.imgUserAvatar.setImageResource(R.drawable.bg_circle_placeholder);
            }

            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(FollowListActivity.this, UserProfileActivity.class);
                // The profile screen receives the name as "uploader_name" and the id as
                // "target_uid".
                intent.putExtra("uploader_name", user.username);
                intent.putExtra("target_uid", user.id);
                startActivity(intent);
            });
            // Rows are inflated after the activity-wide font passes may have run, so each bound
            // row gets the font here.
            FontHelper.applyFont(holder.itemView);
        }

        @Override
        public int getItemCount() { return users.size(); }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView imgUserAvatar;
        TextView tvUserName;
        UserViewHolder(View v) {
            super(v);
            imgUserAvatar = v.findViewById(R.id.imgUserAvatar);
            tvUserName = v.findViewById(R.id.tvUserName);
        }
    }
}
