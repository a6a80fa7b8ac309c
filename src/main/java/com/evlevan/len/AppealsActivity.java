/*
 * Shows administrators the pending appeals from the Firestore appeals collection, oldest first by
 * created_at, and lets them approve or reject each one. onCreate checks the session role and sets
 * up the list. loadAppeals then reads the appeals, looks up each one's post and fills the shared
 * appeals list that AppealAdapter renders. A button tap opens confirmDecision's dialog, and its
 * positive button calls decide, which writes the outcome and removes the row. Task listeners added
 * without an executor run on the main thread, so the list, adapter and counter are touched from
 * one thread only.
 */
package com.evlevan.len;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppealsActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;
    /**
     * Owned by the activity and read directly by AppealAdapter, so every change must be followed
     * by a notify call. Items are appended as their post reads finish, so the order can differ
     * from the query's created_at order.
     */
    private final List<AppealItem> appeals = new ArrayList<>();
    private AppealAdapter adapter;

    private RecyclerView rvAppeals;
    private android.widget.TextView tvEmpty;
    private android.widget.TextView tvPendingCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeals);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);

        String role = session.getRole();
        // The test is a case-insensitive substring match: roles such as "Admin" or "superadmin"
        // pass, and a null role fails. finish() plus return skips all view setup, so loadAppeals
        // never runs for other users.
        if (role == null || !role.toLowerCase(Locale.ROOT).contains("admin")) {
            Toast.makeText(this, "Bu sayfaya erişim yetkin yok.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rvAppeals = findViewById(R.id.rvAppeals);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvPendingCount = findViewById(R.id.tvPendingCount);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvAppeals.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppealAdapter();
        rvAppeals.setAdapter(adapter);

        // Only styles the views present now; list rows are styled as they are inflated in
        // onCreateViewHolder.
        FontHelper.applyFont(findViewById(android.R.id.content));
        loadAppeals();
    }

    private void loadAppeals() {
        db.collection("appeals")
                .whereEqualTo("status", "pending")
                .orderBy("created_at", com.google.firebase.firestore.Query.Direction.ASCENDING)
                .get()
                .addOnSuccessListener(snap -> {
                    // Cleared before refilling so a repeated load does not duplicate rows; the
                    // adapter is notified only once all post reads are counted.
                    appeals.clear();
                    if (snap.isEmpty()) {
                        updateEmptyState();
                        return;
                    }
                    // Her appeal için post bilgisini çekelim
                    int total = snap.size();
                    // A one-element array because lambdas may capture only effectively final
                    // locals. Each appeal document adds exactly one to it, whether it is skipped,
                    // found, has a missing post or fails to read. With 3 documents, the third
                    // increment reaches total and triggers the single refresh.
                    final int[] loaded = {0};
                    for (DocumentSnapshot doc : snap.getDocuments()) {
                        AppealItem item = new AppealItem();
                        item.appealId = doc.getId();
                        item.postId = doc.getString("post_id");
                        item.ownerId = doc.getString("owner_id");
                        item.appealReason = doc.getString("reason");
                        if (item.appealReason == null || item.appealReason.isEmpty()) {
                            item.appealReason = "(Gerekçe belirtilmemiş)";
                        }
                        // An appeal with no post_id is counted as finished but never listed.
                        if (item.postId == null) {
                            loaded[0]++;
                            continue;
                        }
                        db.collection("posts").document(item.postId).get()
                                .addOnSuccessListener(postDoc -> {
                                    // If the post document is gone, the appeal is left out of the
                                    // list while still being counted.
                                    if (postDoc.exists()) {
                                        item.ownerName = postDoc.getString("uploader_name");
                                        String desc = postDoc.getString("description");
                                        item.postContent = (desc != null && !desc.isEmpty()) ? desc
                                                : "(Metin yok — medya gönderisi)";
                                        // Falls back from removeVoterCount to
                                        // moderationVoterCount, then to 0: a post with only
                                        // moderationVoterCount = 5 shows 5.
                                        Long vc = postDoc.getLong("removeVoterCount");
                                        if (vc == null) vc = postDoc.getLong("moderationVoterCount");
                                        item.removeVoterCount = vc != null ? vc.intValue() : 0;
                                        appeals.add(item);
                                    }
                                    loaded[0]++;
                                    if (loaded[0] >= total) {
                                        adapter.notifyDataSetChanged();
                                        updateEmptyState();
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    // A failed post read still counts, so one failure cannot keep
                                    // the list from refreshing; that appeal is left out.
                                    loaded[0]++;
                                    if (loaded[0] >= total) {
                                        adapter.notifyDataSetChanged();
                                        updateEmptyState();
                                    }
                                });
                    }
                    // Hiçbir post sorgusu başlatılmadıysa listeyi burada güncelle
                    if (loaded[0] >= total) {
                        // The post-read callbacks run after this handler returns, so loaded equals
                        // total here only when every document lacked a post_id.
                        adapter.notifyDataSetChanged();
                        updateEmptyState();
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        "İtirazlar yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * For three rows the count text reads "3 bekliyor"; it is cleared when the list is empty.
     */
    private void updateEmptyState() {
        boolean empty = appeals.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvAppeals.setVisibility(empty ? View.GONE : View.VISIBLE);
        tvPendingCount.setText(empty ? "" : appeals.size() + " bekliyor");
    }

    /**
     * The appeal document gets its status and the deciding user's id. A rejection is also written
     * to the post's appealStatus, which the owner's card reads to show it.
     */
    private void decide(AppealItem item, boolean approve, int position) {
        String decision = approve ? "approved" : "rejected";
        db.collection("appeals").document(item.appealId)
                .update("status", decision, "decided_by", session.getUserId())
                .addOnSuccessListener(aVoid -> {
                    // Only a rejection touches the post; approval changes just the appeal document
                    // here. The post write has no listeners, so its outcome is not observed.
                    if (!approve && item.postId != null)
                        db.collection("posts").document(item.postId).update("appealStatus", decision);
                    Toast.makeText(this, approve
                                    ? "İtiraz kabul edildi. Gönderi geri getiriliyor."
                                    : "İtiraz reddedildi.",
                            Toast.LENGTH_SHORT).show();
                    // The row is found again because the list may have changed while the dialog
                    // or the write was pending. The range change rebinds the rows that moved up.
                    int index = appeals.indexOf(item);
                    // indexOf compares by reference because AppealItem has no equals. It returns
                    // -1 when the item is already gone, for example after a second dialog for the
                    // same row. Removing index 1 from 4 rows leaves 3, giving
                    // notifyItemRangeChanged(1, 3).
                    if (index >= 0) {
                        appeals.remove(index);
                        adapter.notifyItemRemoved(index);
                        adapter.notifyItemRangeChanged(index, appeals.size());
                    }
                    updateEmptyState();
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        "İşlem başarısız: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Only the positive button goes on to decide; the negative button has no listener and just
     * dismisses.
     */
    private void confirmDecision(AppealItem item, boolean approve, int position) {
        String title = approve ? "İtirazı Kabul Et" : "İtirazı Reddet";
        String msg = approve
                ? "Gönderi geri getirilecek. Sahibine puan iadesi yapılacak "
                + "ve kaldırılması için oy veren kullanıcılar puan cezası alacak. Onaylıyor musun?"
                : "Gönderi kaldırılmış olarak kalacak ve sahibi tekrar itiraz edemeyecek. "
                + "Onaylıyor musun?";
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(approve ? "Kabul Et" : "Reddet",
                        (d, w) -> decide(item, approve, position))
                .setNegativeButton("Vazgeç", null)
                .create();
        dialog.show();
        // Styled after show(), once the dialog window and its views exist.
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    /* ── Data model ── */
    private static class AppealItem {
        /**
         * A plain holder filled in loadAppeals. ownerName can still be null when the post lacks
         * uploader_name, which onBindViewHolder covers with a fallback.
         */
        String appealId;
        String postId;
        String ownerId;
        String ownerName;
        String postContent;
        int removeVoterCount;
        String appealReason;
    }

    /* ── RecyclerView adapter ── */
    private class AppealAdapter extends RecyclerView.Adapter<AppealViewHolder> {
        @Override
        public AppealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_appeal, parent, false);
            FontHelper.applyFont(v);
            return new AppealViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AppealViewHolder holder, int position) {
            AppealItem item = appeals.get(position);
            holder.tvOwnerName.setText(item.ownerName != null ? item.ownerName : "Bilinmeyen kullanıcı");
            holder.tvPostContent.setText(item.postContent != null ? item.postContent : "");
            holder.tvRemovalInfo.setText(item.removeVoterCount + " kişi kaldırılması için oy vermişti");
            holder.tvAppealReason.setText(item.appealReason);

            // The item captured at bind time is passed on, so decide finds the row by reference
            // even if positions shift. A tap that yields NO_POSITION, for example while the row is
            // being removed, is ignored.
            holder.btnApprove.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) confirmDecision(item, true, pos);
            });
            holder.btnReject.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) confirmDecision(item, false, pos);
            });
        }

        @Override
        public int getItemCount() { return appeals.size(); }
    }

    /**
     * The approve and reject controls are looked up as TextViews, so the layout's views with those
     * ids must be TextViews or subclasses.
     */
    private static class AppealViewHolder extends RecyclerView.ViewHolder {
        android.widget.TextView tvOwnerName;
        android.widget.TextView tvPostContent;
        android.widget.TextView tvRemovalInfo;
        android.widget.TextView tvAppealReason;
        android.widget.TextView btnApprove;
        android.widget.TextView btnReject;

        AppealViewHolder(View itemView) {
            super(itemView);
            tvOwnerName    = itemView.findViewById(R.id.tvOwnerName);
            tvPostContent  = itemView.findViewById(R.id.tvPostContent);
            tvRemovalInfo  = itemView.findViewById(R.id.tvRemovalInfo);
            tvAppealReason = itemView.findViewById(R.id.tvAppealReason);
            btnApprove     = itemView.findViewById(R.id.btnApprove);
            btnReject      = itemView.findViewById(R.id.btnReject);
        }
    }
}
