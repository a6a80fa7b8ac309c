/*
 * Admin screen that lists pending user reports, newest first, and lets the admin delete the
 * reported post, dismiss the report, or open the post. onCreate ends the activity for any role
 * other than "admin" before touching views. loadReports fills the shared reports list that
 * ReportAdapter renders. Both delete and dismiss call markReviewed, which sets the report document
 * to reviewed, and removeRow, which keeps the list, adapter, empty label and counter in step.
 */
package com.evlevan.len;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin paneli — bekleyen kullanıcı şikayetlerini listeler.
 * Her şikayet için: gönderiyi sil veya şikayeti yok say.
 */
public class ReportsActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;

    private RecyclerView rvReports;
    private TextView tvEmpty;
    private TextView tvPendingCount;
    private ReportAdapter adapter;
    /**
     * The single data source for ReportAdapter; it is final so the adapter and callbacks always
     * see the same list object.
     */
    private final List<ReportItem> reports = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);

        // The return stops onCreate here, so loadReports and the view setup never run for a
        // non-admin session.
        if (!"admin".equals(session.getRole())) {
            Toast.makeText(this, "Bu sayfaya erisim yetkin yok.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rvReports = findViewById(R.id.rvReports);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvPendingCount = findViewById(R.id.tvPendingCount);
        rvReports.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReportAdapter();
        rvReports.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        FontHelper.applyFont(findViewById(android.R.id.content));

        loadReports();
    }

    /**
     * Only reports with status "pending" are fetched, so a report marked reviewed disappears on
     * the next load. The equality filter plus ordering needs a Firestore composite index.
     */
    private void loadReports() {
        db.collection("reports")
                .whereEqualTo("status", "pending")
                .orderBy("created_at", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(snap -> {
                    // Cleared first so reloading does not duplicate rows.
                    reports.clear();
                    for (DocumentSnapshot doc : snap) {
                        ReportItem r = new ReportItem();
                        r.reportId = doc.getId();
                        r.postId = doc.getString("post_id");
                        r.reason = doc.getString("reason");
                        r.postTitle = doc.getString("post_title");
                        r.postDescription = doc.getString("post_description");
                        r.uploaderName = doc.getString("post_uploader_name");
                        r.uploaderId = doc.getString("post_uploader_id");
                        r.imageUrl = doc.getString("post_image_url");
                        reports.add(r);
                    }
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
                    // For example, 3 loaded reports produce the text "3 bekleyen şikayet"; zero
                    // reports show tvEmpty instead of the list content.
                    tvPendingCount.setText(reports.size() + " bekleyen şikayet");
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        "Şikayetler yüklenemedi: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show());
    }

    /**
     * Holds copies of the post details stored on the report document itself (the post_* fields),
     * so a row renders without reading the post.
     */
    private static class ReportItem {
        String reportId;
        String postId;
        String reason;
        String postTitle;
        String postDescription;
        String uploaderName;
        String uploaderId;
        String imageUrl;
    }

    private class ReportAdapter extends RecyclerView.Adapter<ReportViewHolder> {

        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_report, parent, false);
            FontHelper.applyFont(v);
            return new ReportViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReportViewHolder h, int position) {
            // The item r is captured by the click handlers below, so each handler acts on this
            // report even if its row position later shifts.
            ReportItem r = reports.get(position);

            // Null text fields fall back: a missing reason shows only the icon, a null or empty
            // title shows a placeholder, and an empty uploader shows "Anonim".
            h.tvReason.setText("⚠ " + (r.reason != null ? r.reason : ""));
            h.tvTitle.setText(r.postTitle != null && !r.postTitle.isEmpty()
                    ? r.postTitle : "(başlıksız)");
            h.tvDesc.setText(r.postDescription != null ? r.postDescription : "");
            h.tvUploader.setText("Paylaşan: " +
                    (r.uploaderName != null && !r.uploaderName.isEmpty()
                            ? r.uploaderName : "Anonim"));

            // Both branches set visibility because holders are reused, and a row without an image
            // must hide a preview left visible by an earlier binding.
            if (r.imageUrl != null && !r.imageUrl.isEmpty()) {
                h.imgPreview.setVisibility(View.VISIBLE);
                ImageLoader.load(r.imageUrl, h.imgPreview);
            } else {
                h.imgPreview.setVisibility(View.GONE);
            }

            h.btnDelete.setOnClickListener(v -> {
                // The position is read at click time rather than taken from bind time, since
                // removals shift rows. NO_POSITION means the row is leaving the layout, so the
                // click is ignored.
                int pos = h.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                new AlertDialog.Builder(ReportsActivity.this)
                        .setTitle("Gönderiyi sil")
                        .setMessage("Bu gönderi kalıcı olarak silinecek. Emin misin?")
                        .setPositiveButton("Sil",
                                (dialog, which) -> deletePost(r, pos))
                        .setNegativeButton("Vazgeç", null)
                        .show();
            });

            h.btnDismiss.setOnClickListener(v -> {
                int pos = h.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                dismissReport(r, pos);
            });

            // Kart tıklanırsa post detail'e git (admin göz gezdirsin)
            h.itemView.setOnClickListener(v -> {
                // A report without a post id has nothing to open, so the card click does nothing.
                if (r.postId == null) return;
                Intent i = new Intent(ReportsActivity.this,
                        PostDetailActivity.class);
                i.putExtra("post_id", r.postId);
                startActivity(i);
            });
        }

        @Override
        public int getItemCount() { return reports.size(); }
    }

    private static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView tvReason, tvTitle, tvDesc, tvUploader, btnDelete, btnDismiss;
        ImageView imgPreview;
        ReportViewHolder(View v) {
            super(v);
            tvReason = v.findViewById(R.id.tvReason);
            tvTitle = v.findViewById(R.id.tvReportTitle);
            tvDesc = v.findViewById(R.id.tvReportDesc);
            tvUploader = v.findViewById(R.id.tvReportUploader);
            btnDelete = v.findViewById(R.id.btnDeletePost);
            btnDismiss = v.findViewById(R.id.btnDismissReport);
            imgPreview = v.findViewById(R.id.imgReportPreview);
        }
    }

    /**
     * The update is sent without success or failure listeners, so callers remove the row without
     * waiting. reviewed_at is filled in by the server clock, not the device.
     */
    private void markReviewed(ReportItem r) {
        Map<String, Object> up = new HashMap<>();
        up.put("status", "reviewed");
        up.put("reviewed_at", FieldValue.serverTimestamp());
        up.put("reviewed_by", session.getUserId());
        db.collection("reports").document(r.reportId).update(up);
    }

    /**
     * The report is marked reviewed and the row removed only after the delete succeeds. On
     * failure, both stay as they were. A report without post_id has no post to delete, so it is
     * only closed.
     */
    private void deletePost(ReportItem r, int position) {
        if (r.postId == null) { dismissReport(r, position); return; }
        // The success callback finds the row again with indexOf, which compares by reference
        // because ReportItem does not override equals. If a reload has replaced the items, it
        // yields -1 and removeRow does nothing.
        db.collection("posts").document(r.postId).delete()
                .addOnSuccessListener(v -> {
                    markReviewed(r);
                    Toast.makeText(this, "Gönderi silindi.", Toast.LENGTH_SHORT).show();
                    // The row is found again, since rows may have gone while the delete ran.
                    removeRow(reports.indexOf(r));
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        "Silinemedi: " + e.getMessage(),
                        Toast.LENGTH_SHORT).show());
    }

    /**
     * Uses the position read at click time, since the row is removed at once without waiting for
     * any server call.
     */
    private void dismissReport(ReportItem r, int position) {
        markReviewed(r);
        Toast.makeText(this, "Şikayet yok sayıldı.", Toast.LENGTH_SHORT).show();
        removeRow(position);
    }

    private void removeRow(int position) {
        // Out-of-range positions are ignored, for example -1 from indexOf or a stale index after
        // other rows were removed.
        if (position < 0 || position >= reports.size()) return;
        reports.remove(position);
        // notifyItemRemoved shifts the positions of later rows, which is why the click handlers
        // re-read getAdapterPosition instead of trusting the bound position.
        adapter.notifyItemRemoved(position);
        tvEmpty.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
        tvPendingCount.setText(reports.size() + " bekleyen şikayet");
    }
}
