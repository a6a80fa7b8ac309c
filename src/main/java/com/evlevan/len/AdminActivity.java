/*
 * Admin screen backed by Firestore. It lists every report newest first and lets the admin delete a
 * report on its own or together with its post. It also searches users by username prefix so the
 * admin can rename them or set their LenPoint score. Two lists share one area: typing in the
 * search box swaps the report list for user results, and clearing the box swaps back. Reports load
 * once in onCreate, then each report's post is fetched separately and attached as it arrives,
 * redrawing the list each time. A rename is written to the user document first and only then
 * copied onto that user's posts and messages.
 */
package com.evlevan.len;

import android.app.AlertDialog;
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

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdminActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private ListView listPending, listUsers;
    private ReportAdapter adapter;
    private UserAdapter userAdapter;
    private SessionManager session;
    /**
     * Both adapters read these lists directly, so every change to a list must be followed by
     * notifyDataSetChanged on the matching adapter, as loadReports, searchUser and the delete
     * callbacks do.
     */
    private List<ReportModel> reportList = new ArrayList<>();
    private List<UserModel> userList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF000000);
        setContentView(R.layout.activity_admin);
        db = FirebaseFirestore.getInstance();
        FontHelper.applyFont(findViewById(android.R.id.content));
        // Applies the font a second time 200 ms later, which reaches any views added to the
        // content tree after the first pass.
        new android.os.Handler().postDelayed(() -> FontHelper.applyFont(findViewById(android.R.id.content)), 200);
        // Hızlı erişim kartları
        android.view.View btnAppeals = findViewById(R.id.btnAppeals);
        // findViewById returns null when the layout has no such card, so each shortcut listener is
        // attached only if its view exists.
        if (btnAppeals != null) btnAppeals.setOnClickListener(v -> startActivity(new android.content.Intent(this, AppealsActivity.class)));
        android.view.View btnReports = findViewById(R.id.btnReports);
        if (btnReports != null) btnReports.setOnClickListener(v -> startActivity(new android.content.Intent(this, ReportsActivity.class)));

        // Kullanıcı Listesi Kurulumu
        listUsers = findViewById(R.id.listUsers);
        userAdapter = new UserAdapter();
        listUsers.setAdapter(userAdapter);

        // Arama Çubuğu Mantığı
        EditText etSearchUser = findViewById(R.id.etSearchUser);
        etSearchUser.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                // Any text that is non-blank after trimming starts a new query on every keystroke;
                // blank text hides the user list and shows reports again. listPending is assigned
                // later in onCreate, but the watcher only runs on later edits, by which time it is
                // set.
                if (query.length() > 0) searchUser(query);
                else {
                    listUsers.setVisibility(View.GONE);
                    listPending.setVisibility(View.VISIBLE);
                }
            }
            public void afterTextChanged(Editable s) {}
        });

        session = new SessionManager(this);
        listPending = findViewById(R.id.listPending);
        adapter = new ReportAdapter();
        listPending.setAdapter(adapter);

        // Reports are fetched only here, so coming back to this screen does not refetch them;
        // onResume refreshes only the two badges.
        loadReports();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts are queried again each time the screen returns to the foreground.
        loadPendingAppealCount();
        loadPendingReportCount();
    }

    /**
     * Fetches every pending report and shows how many there are: 0 hides the badge, 7 shows "7",
     * and 150 shows "99+". A failed query also hides it. The method returns at once if the layout
     * has no badge view.
     */
    private void loadPendingReportCount() {
        TextView badge = findViewById(R.id.tvReportBadge);
        if (badge == null) return;
        db.collection("reports").whereEqualTo("status", "pending").get()
                .addOnSuccessListener(snap -> {
                    int count = snap.size();
                    if (count > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(count > 99 ? "99+" : String.valueOf(count));
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(e -> badge.setVisibility(View.GONE));
    }

    /**
     * Works like loadPendingReportCount, but counts the appeals collection and fills the appeal
     * badge.
     */
    private void loadPendingAppealCount() {
        TextView badge = findViewById(R.id.tvAppealBadge);
        if (badge == null) return;
        db.collection("appeals").whereEqualTo("status", "pending").get()
                .addOnSuccessListener(snap -> {
                    int count = snap.size();
                    if (count > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(count > 99 ? "99+" : String.valueOf(count));
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(e -> badge.setVisibility(View.GONE));
    }

    private void searchUser(String query) {
        // Prefix search: the range runs from the query up to the query followed by U+F8FF, a high
        // private-use character. For "ali" that matches "ali" and "alice" but not "alp". The
        // comparison is on the stored "username" as written, so case must match.
        db.collection("users")
                .orderBy("username")
                .startAt(query).endAt(query + "\uf8ff")
                .get().addOnSuccessListener(queryDocumentSnapshots -> {
                    // A reply for text no longer in the box is dropped.
                    if (!query.equals(((EditText) findViewById(R.id.etSearchUser)).getText().toString().trim())) return;
                    userList.clear();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        // A missing karma becomes 0 and a missing is_banned becomes false, so a
                        // partly filled user document still yields a row.
                        Long karma = doc.getLong("karma");
                        userList.add(new UserModel(
                                doc.getId(),
                                doc.getString("username"),
                                karma != null ? karma : 0,
                                doc.getBoolean("is_banned") != null ? doc.getBoolean("is_banned") : false
                        ));
                    }
                    // Results replace the report list on screen. An empty result still hides the
                    // reports and shows an empty user list.
                    listPending.setVisibility(View.GONE);
                    listUsers.setVisibility(View.VISIBLE);
                    userAdapter.notifyDataSetChanged();
                });
    }

    /**
     * One search hit. id is the Firestore document id, which later serves as the update target in
     * updateUserField.
     */
    class UserModel {
        String id, username;
        long karma;
        boolean isBanned;
        UserModel(String id, String username, long karma, boolean isBanned) {
            this.id = id; this.username = username; this.karma = karma; this.isBanned = isBanned;
        }
    }

    private void showUserOptions(String userId, String username) {
        String[] options = {"İsim Değiştir", "LenPoint Ayarla", "Banla / Kaldır"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(username + " için işlem seç");
        builder.setItems(options, (dialog, which) -> {
            // The tapped item's index picks the action: 0 opens the rename dialog and 1 opens the
            // score dialog.
            if (which == 0) showEditNameDialog(userId);
            else if (which == 1) showEditKarmaDialog(userId);
            else if (which == 2) {
                Toast.makeText(this, "Ban özelliği yakında!", Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    private void showEditNameDialog(String userId) {
        final EditText etNewName = new EditText(this);
        etNewName.setHint("Yeni kullanıcı adını yazın");
        etNewName.setPadding(50, 40, 50, 40);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("İsim Değiştir")
                .setView(etNewName)
                .setPositiveButton("Güncelle", (d, w) -> {
                    String newName = etNewName.getText().toString().trim();
                    // A name that is empty after trimming is rejected with a toast, and nothing is
                    // written.
                    if (!newName.isEmpty()) {
                        updateUserField(userId, "username", newName);
                    } else {
                        Toast.makeText(this, "İsim boş olamaz", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("İptal", null)
                .create();
        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    private void showEditKarmaDialog(String userId) {
        final EditText input = new EditText(this);
        input.setHint("Örn: 250");
        // The signed flag lets negative scores be typed. "-5" is stored as -5, while text too
        // large for a long, such as "99999999999999999999", makes parseLong throw and shows the
        // "enter a valid number" toast.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setPadding(50, 40, 50, 40);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("LenPoint Ayarla")
                .setMessage("Kademeler: 0-49 Yeni · 50-199 Aktif · 200-499 Güvenilir · 500-1499 Saygın · 1500-4999 Uzman · 5000+ Efsane")
                .setView(input)
                .setPositiveButton("Güncelle", (d, w) -> {
                    String txt = input.getText().toString().trim();
                    if (txt.isEmpty()) { Toast.makeText(this, "Boş olamaz", Toast.LENGTH_SHORT).show(); return; }
                    try {
                        updateUserField(userId, "karma", Long.parseLong(txt));
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Geçerli bir sayı gir", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("İptal", null)
                .create();
        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    /**
     * Builds a one-key update map and writes it to the user document. Values pass through as
     * given, so karma arrives as a Long and a username as a String.
     */
    private void updateUserField(String userId, String key, Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(key, value);
        // A username change also writes "username_lower", lowercased without regard to the
        // device's locale (as at sign-up), so both fields stay in step within one update.
        if (key.equals("username") && value instanceof String) {
            update.put("username_lower", ((String) value).toLowerCase(Locale.ROOT));
        }
        // The success toast appears once the user document is written, without waiting for the
        // posts and messages batches. Only a username change is copied to other collections; a
        // karma change touches the user document alone.
        db.collection("users").document(userId).update(update).addOnSuccessListener(aVoid -> {
            // İsim güncellenirse gönderilerdeki ve mesajlaşmalardaki eski isimleri de güncelle
            if (key.equals("username")) {
                updateSubTable("posts", "uploader_id", userId, "uploader_name", value);
                updateSubTable("messages", "sender_id", userId, "sender_name", value);
            }
            Toast.makeText(this, "Başarıyla Güncellendi!", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Finds every document in the collection whose filterField equals filterValue, then sets
     * updateField on all of them in one batch, so they change together or not at all. No matches
     * commits an empty batch.
     */
    private void updateSubTable(String collection, String filterField, String filterValue, String updateField, Object newValue) {
        db.collection(collection).whereEqualTo(filterField, filterValue).get().addOnSuccessListener(queryDocumentSnapshots -> {
            WriteBatch batch = db.batch();
            for (DocumentSnapshot doc : queryDocumentSnapshots) {
                batch.update(doc.getReference(), updateField, newValue);
            }
            batch.commit();
        });
    }

    /**
     * Replaces reportList with every report, ordered newest first by created_at. A failure leaves
     * the list as it was and shows the error message in a toast.
     */
    private void loadReports() {
        db.collection("reports")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    reportList.clear();
                    for (DocumentSnapshot doc : queryDocumentSnapshots) {
                        // toObject does not carry the document id into the model, so it is set
                        // here; deleteReport and deletePostAndReport rely on it. A snapshot that
                        // maps to null is skipped.
                        ReportModel report = doc.toObject(ReportModel.class);
                        if (report != null) {
                            report.setId(doc.getId());
                            reportList.add(report);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The list is drawn first with reasons only; posts are attached afterwards as
                    // their fetches finish.
                    fetchPostDetailsForReports();
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Hata: " + e.getMessage(), Toast.LENGTH_LONG).show());
    }

    /**
     * Starts one independent fetch per report that has a postId. Replies can arrive in any order,
     * and each attaches to the report it was started for. A post document that no longer exists
     * leaves that report without a post.
     */
    private void fetchPostDetailsForReports() {
        for (ReportModel report : reportList) {
            if (report.getPostId() != null) {
                db.collection("posts").document(report.getPostId()).get().addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        Timestamp timestamp = doc.getTimestamp("created_at");
                        // A post without created_at gets the current time, so PostModel always
                        // receives a value.
                        long createdAt = timestamp != null ? timestamp.toDate().getTime() : System.currentTimeMillis();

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
                                doc.getLong("likes") != null ? doc.getLong("likes").intValue() : 0,
                                doc.getLong("comments") != null ? doc.getLong("comments").intValue() : 0,
                                createdAt,
                                doc.getString("type") != null ? doc.getString("type") : "text"
                        );
                        report.setPost(post);
                        // Each arriving post redraws the whole list. With 20 reports, that is up
                        // to 20 redraws.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void deleteReport(String reportId, int position) {
        // The row leaves the list only after the server delete succeeds. On failure the list stays
        // as it is. The row is taken now, so a delete that lands after another still removes it.
        ReportModel report = reportList.get(position);
        db.collection("reports").document(reportId).delete().addOnSuccessListener(aVoid -> {
            reportList.remove(report);
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "Rapor Silindi", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The post and the report are deleted in one batch, so Firestore removes both or neither.
     */
    private void deletePostAndReport(String postId, String reportId, int position) {
        WriteBatch batch = db.batch();
        batch.delete(db.collection("posts").document(postId));
        batch.delete(db.collection("reports").document(reportId));

        // The row at the position bound is taken now. The local list is changed only on a
        // successful commit.
        ReportModel report = reportList.get(position);
        batch.commit().addOnSuccessListener(aVoid -> {
            reportList.remove(report);
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "Post ve Rapor Silindi", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds a fresh TextView on every call and ignores convertView. A row reads, for example,
     * "ali · 250 LP [BANLI]", colored by LenPointLevel.getColor for that score.
     */
    class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = new TextView(AdminActivity.this);
            UserModel user = userList.get(position);
            tv.setText(user.username + " · " + user.karma + " LP" + (user.isBanned ? " [BANLI]" : ""));
            tv.setTextColor(LenPointLevel.getColor(user.karma));
            tv.setTextSize(18);
            tv.setPadding(30, 30, 30, 30);
            // The tap passes the id and name captured for this row, not a position, so it still
            // targets the same user after the list changes.
            tv.setOnClickListener(v -> showUserOptions(user.id, user.username));
            FontHelper.applyFont(tv);
            return tv;
        }
    }

    /**
     * Inflates item_admin for each row. The approve button is relabeled to delete only the report,
     * and the reject button to delete the post.
     */
    class ReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return reportList.size();
        }

        @Override
        public Object getItem(int position) {
            return reportList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.item_admin, parent, false);
            ReportModel report = reportList.get(position);

            ImageView imgThumb = view.findViewById(R.id.imgThumb);
            TextView tvAdminPostText = view.findViewById(R.id.tvAdminPostText);
            TextView tvTitle = view.findViewById(R.id.tvAdminPostTitle);
            TextView tvCategory = view.findViewById(R.id.tvAdminCategory);
            TextView tvUploader = view.findViewById(R.id.tvAdminUploader);
            Button btnApprove = view.findViewById(R.id.btnApprove);
            Button btnReject = view.findViewById(R.id.btnReject);

            btnApprove.setText("Raporu Sil");
            btnReject.setText("Postu Sil");

            if (report.getPost() != null) {
                PostModel post = report.getPost();
                // Posts of type "text" show their description in place of a thumbnail. Any other
                // type shows the image at image_url through ImageLoader.
                if ("text".equals(post.getType())) {
                    imgThumb.setVisibility(View.GONE);
                    tvAdminPostText.setVisibility(View.VISIBLE);
                    tvAdminPostText.setText(post.getDescription());
                } else {
                    imgThumb.setVisibility(View.VISIBLE);
                    tvAdminPostText.setVisibility(View.GONE);
                    ImageLoader.load(post.getImageUrl(), imgThumb);
                }

                tvTitle.setText(report.getReason());
                tvCategory.setText("# " + post.getCategory());
                tvUploader.setText("@" + post.getUploaderName());
            } else {
                // A report with no attached post shows its reason with a deleted-post note, and
                // its category and uploader fields are left as the layout has them.
                tvTitle.setText(report.getReason() + " (Post Silinmiş)");
            }

            btnApprove.setOnClickListener(v -> deleteReport(report.getId(), position));
            // With no postId there is no post to remove, so this button falls back to deleting the
            // report alone.
            btnReject.setOnClickListener(v -> {
                if (report.getPostId() != null) {
                    deletePostAndReport(report.getPostId(), report.getId(), position);
                } else {
                    deleteReport(report.getId(), position);
                }
            });

            FontHelper.applyFont(view);
            return view;
        }
    }
}
