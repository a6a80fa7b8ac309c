/*
 * Binds the comments of one post into a RecyclerView and handles the row actions: opening the
 * author's profile, replying through a listener, liking, and deleting one's own comment. Holders
 * are reused, so each bind resets the views it touches. Asynchronous Firestore callbacks check the
 * holder's current position before writing to it. Likes are recorded first in SessionManager and
 * written to Firestore without waiting, and counts change through an atomic increment. Avatars
 * come from an in-memory userId-to-URL cache, the comment's own URL, or a fresh users document.
 * Anonymous comments hide name, avatar and profile links, and ownership is checked through a
 * separate lookup only on long-press.
 */
package com.evlevan.len;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * The list passed in is stored by reference, so a removal after a delete changes the caller's
     * list as well.
     */
    private List<CommentModel> comments;
    /**
     * Firestore id of the post, used to build the comment, like, notification and anonymous-author
     * paths.
     */
    private String postId;
    /**
     * Created lazily in onCreateViewHolder. onBindViewHolder and the click handlers rely on that
     * having happened first.
     */
    private SessionManager session;

    // avatar cache (aynı kullanıcıyı tekrar tekrar çekme)
    private final Map<String, String> avatarCache = new HashMap<>();

    public CommentAdapter(List<CommentModel> comments, String postId) {
        this.comments = comments;
        this.postId = postId;
    }

    public interface OnReplyClickListener {
        void onReplyClick(CommentModel comment);
    }

    /**
     * Optional. A reply tap does nothing while this is null.
     */
    private OnReplyClickListener replyClickListener;

    public void setOnReplyClickListener(OnReplyClickListener listener) {
        this.replyClickListener = listener;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The first holder creation is the first point where a Context is available, so the
        // session is made here once.
        if (session == null) session = new SessionManager(parent.getContext());
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        ThemeHelper.applyThemeToViewHierarchy(v, parent.getContext());
        FontHelper.applyFont(v);
        return new CommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // position yenilenmiş olabilir, güvenli alma
        int currentPos = holder.getAdapterPosition();
        // The position argument is not used; the holder's current adapter position is read
        // instead. A holder no longer attached to the adapter is left unchanged.
        if (currentPos == RecyclerView.NO_POSITION) return;

        CommentModel comment = comments.get(currentPos);

        // avatar SIFIRLA (recycled view'dan eski resim kalmasın)
        holder.imgCommentProfile.setImageDrawable(null);

        // İsim ve yorum
        holder.tvCommentUser.setText(comment.getUserName());
        holder.tvCommentText.setText(comment.getCommentText());
        holder.tvCommentLikes.setText(String.valueOf(comment.getLikes()));

        // Anonim yorum: gerçek isim, seviye rengi ve avatar gösterilmez,
        // profile yönlendirme yok.
        if (comment.isAnonymous()) {
            // Overwrites the name set above. isMine adds a marker for the viewer's own anonymous
            // comment. Gray text and a null avatar replace the level colour and photo a recycled
            // row may still carry.
            holder.tvCommentUser.setText(comment.isMine() ? "Anonim (sen)" : "Anonim");
            holder.tvCommentUser.setTextColor(android.graphics.Color.parseColor("#B0B0B0"));
            ImageLoader.load(null, holder.imgCommentProfile);
            holder.tvCommentUser.setOnClickListener(null);
            holder.imgCommentProfile.setOnClickListener(null);
        } else {
            // Kullanıcı adını seviye rengiyle boya
            holder.tvCommentUser.setTextColor(com.evlevan.len.LenPointLevel.getColorForLevel(comment.getUserLevel()));
            // avatar cache'den yükle
            loadCommentAvatar(comment, holder);
        }

        // Göreli zaman (şimdi / dakika / saat / gün), bir haftadan eskiyse gün ay
        if (comment.getTimestamp() != null) {
            long now = System.currentTimeMillis();
            long time = comment.getTimestamp().toDate().getTime();
            long diff = now - time;
            String timeStr;
            // The thresholds are one minute, hour, day and week in milliseconds. Integer division
            // truncates: 150_000 ms gives 2 plus "d", 7_500_000 gives 2 plus "s", and 119 seconds
            // still gives 1. From 604_800_000 ms (7 days) on, the day and short month are shown in
            // the default locale.
            if (diff < 60_000L) {
                timeStr = "şimdi";
            } else if (diff < 3_600_000L) {
                timeStr = (diff / 60_000L) + "d";
            } else if (diff < 86_400_000L) {
                timeStr = (diff / 3_600_000L) + "s";
            } else if (diff < 604_800_000L) {
                timeStr = (diff / 86_400_000L) + "g";
            } else {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("d MMM", java.util.Locale.getDefault());
                timeStr = sdf.format(comment.getTimestamp().toDate());
            }
            holder.tvCommentTime.setText(timeStr);
        }

        // Profile git
        View.OnClickListener goToProfile = v -> {
            // Compares usernames, not ids, to decide whether the author is the signed-in user. A
            // match opens the own-profile screen with no extras; otherwise both the name and the
            // id are passed.
            String myUserName = session.getUsername();
            Intent intent;
            if (myUserName != null && myUserName.equals(comment.getUserName())) {
                intent = new Intent(v.getContext(), ProfileActivity.class);
            } else {
                intent = new Intent(v.getContext(), UserProfileActivity.class);
                intent.putExtra("uploader_name", comment.getUserName());
                // userId gönder
                intent.putExtra("target_uid", comment.getUserId());
            }
            v.getContext().startActivity(intent);
        };
        // Anonim yorumda tıklamayı kapat
        if (!comment.isAnonymous()) {
            holder.tvCommentUser.setOnClickListener(goToProfile);
            holder.imgCommentProfile.setOnClickListener(goToProfile);
        } else {
            holder.tvCommentUser.setOnClickListener(null);
            holder.imgCommentProfile.setOnClickListener(null);
        }

        // Reply göstergesi
        if (comment.getReplyToId() != null && !comment.getReplyToId().isEmpty()) {
            holder.tvReplyIndicator.setVisibility(View.VISIBLE);
            holder.tvReplyIndicator.setText("@" + comment.getReplyToName());

            if (comment.getReplyToText() != null && !comment.getReplyToText().isEmpty()) {
                holder.tvQuotedComment.setVisibility(View.VISIBLE);
                holder.tvQuotedComment.setText(comment.getReplyToText());
            } else {
                holder.tvQuotedComment.setVisibility(View.GONE);
            }

            holder.viewThreadLine.setVisibility(View.VISIBLE);
        } else {
            holder.tvReplyIndicator.setVisibility(View.GONE);
            holder.tvQuotedComment.setVisibility(View.GONE);
            holder.viewThreadLine.setVisibility(View.GONE);
        }

        // Reply butonu - tıklanınca dinleyiciye callback
        holder.btnReplyComment.setOnClickListener(v -> {
            if (replyClickListener != null) {
                replyClickListener.onReplyClick(comment);
            }
        });

        // Beğeni
        boolean isLiked = session.isCommentLiked(comment.getId());
        if (isLiked) {
            holder.imgLikeComment.setImageResource(R.drawable.like_on);
            holder.imgLikeComment.setColorFilter(android.graphics.Color.RED);
        } else {
            holder.imgLikeComment.setImageResource(R.drawable.like_off);
            holder.imgLikeComment.setColorFilter(android.graphics.Color.GRAY);
        }
        holder.btnLikeComment.setOnClickListener(v -> toggleCommentLike(comment, holder));

        // Read once per bind and captured by the long-click listener below.
        final String myIdLocal = session.getUserId();

        holder.itemView.setOnLongClickListener(v -> {
            if (comment.isAnonymous()) {
                // Yazarı metadata'dan çek — UI'a/listeye hiçbir zaman
                // basılmıyor, yalnızca "bu, benim yorumum mu?" kontrolü için.
                if (myIdLocal == null) return true;
                // The author of an anonymous comment is kept in a separate anon_authors document
                // keyed by post and comment id. The result is used only to compare with the
                // viewer's id and is never shown.
                String metaKey = "comment_" + postId + "_" + comment.getId();
                com.google.firebase.firestore.FirebaseFirestore.getInstance()
                        .collection("anon_authors").document(metaKey).get()
                        .addOnSuccessListener(d -> {
                            // This callback is asynchronous: the dialog appears only after the
                            // lookup succeeds, and nothing happens when the ids differ or the
                            // document is missing. The position is read at that moment.
                            if (d == null || !d.exists()) return;
                            if (myIdLocal.equals(d.getString("author_id"))) {
                                comment.setMine(true);
                                showDeleteDialog(v.getContext(), comment, holder.getBindingAdapterPosition());
                            }
                        });
                // The long-press is consumed in every case, so no other long-click handling runs
                // for the row.
                return true;
            }
            // Yalnızca kendi yorumuysa silme menüsü
            if (myIdLocal != null && myIdLocal.equals(comment.getUserId())) {
                showDeleteDialog(v.getContext(), comment, holder.getBindingAdapterPosition());
            }
            return true;
        });
    }

    // -----------------------------
    // avatar cache ile yükle
    // -----------------------------
    private void loadCommentAvatar(CommentModel comment, CommentViewHolder holder) {
        // Precedence is the cached URL for this user, then the URL stored on the comment, then
        // null.
        String userId = comment.getUserId();

        // Cache'de varsa kullan
        String cachedUrl = null;
        if (userId != null && avatarCache.containsKey(userId)) {
            cachedUrl = avatarCache.get(userId);
        } else if (comment.getUserProfileUrl() != null && !comment.getUserProfileUrl().isEmpty()) {
            cachedUrl = comment.getUserProfileUrl();
        }

        ImageLoader.load(cachedUrl, holder.imgCommentProfile);

        // userId varsa fresh veri çek
        if (userId != null && !userId.isEmpty() && !avatarCache.containsKey(userId)) {
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(doc -> {
                        if (doc == null || !doc.exists()) return;
                        String avatarUrl = doc.getString("avatar_url");
                        // Falls back from avatar_url to avatar. A missing karma value counts as 0
                        // when the level is computed.
                        if (avatarUrl == null || avatarUrl.isEmpty()) {
                            avatarUrl = doc.getString("avatar");
                        }
                        Long karmaObj = doc.getLong("karma");
                        long karma = karmaObj != null ? karmaObj : 0L;
                        int level = com.evlevan.len.LenPointLevel.getLevel(karma);

                        // Cache'e kaydet
                        if (avatarUrl != null && !avatarUrl.isEmpty()) {
                            avatarCache.put(userId, avatarUrl);
                        }

                        // UI güncelle (hala aynı comment mı kontrol et - recycled!)
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        if (pos >= comments.size()) return;
                        CommentModel stillShown = comments.get(pos);
                        if (!userId.equals(stillShown.getUserId())) return;

                        if (avatarUrl != null && !avatarUrl.isEmpty()) {
                            ImageLoader.load(avatarUrl, holder.imgCommentProfile);
                        }
                        // The level from the freshly read karma replaces the colour bound from the
                        // comment's stored level.
                        holder.tvCommentUser.setTextColor(com.evlevan.len.LenPointLevel.getColorForLevel(level));
                    });
        }
    }

    /**
     * position is the binding position read when the delete was offered, before the dialog was
     * confirmed.
     */
    private void showDeleteDialog(Context context, CommentModel comment, int position) {
        new AlertDialog.Builder(context)
                .setTitle("Yorumu Sil")
                .setMessage("Bu yorumu silmek istediğinize emin misiniz?")
                .setPositiveButton("Sil", (dialog, which) -> {
                    FirebaseFirestore.getInstance()
                            .collection("posts")
                            .document(postId)
                            .collection("comments")
                            .document(comment.getId())
                            .delete()
                            .addOnSuccessListener(aVoid -> {
                                // index doğrulaması
                                if (position < comments.size()) {
                                    // The row is removed only after Firestore confirms the delete.
                                    // The size check guards only the index range.
                                    comments.remove(position);
                                    notifyItemRemoved(position);
                                    // Rebinds the rows after the removed one, so their holders
                                    // reflect the shifted positions.
                                    notifyItemRangeChanged(position, comments.size());
                                }
                                Toast.makeText(context, "Yorum silindi", Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(e -> {
                                Toast.makeText(context, "Silinemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            });
                })
                .setNegativeButton("İptal", null)
                .show();
    }

    private void toggleCommentLike(CommentModel comment, CommentViewHolder holder) {
        // Without a signed-in user id, the tap is ignored.
        String myId = session.getUserId();
        if (myId == null) return;

        String commentId = comment.getId();
        // There is one document per comment and user, with id "<commentId>_<userId>". Liking again
        // overwrites that document instead of adding another.
        DocumentReference likeRef = FirebaseFirestore.getInstance()
                .collection("comment_likes")
                .document(commentId + "_" + myId);

        // The local flag, not Firestore, chooses the direction. It is flipped first, and the
        // Firestore writes are started without waiting for or checking their outcome.
        boolean wasLiked = session.isCommentLiked(commentId);

        if (wasLiked) {
            session.setCommentLiked(commentId, false);
            likeRef.delete();
            updateCommentLikeCount(comment, -1, holder);
            holder.imgLikeComment.setImageResource(R.drawable.like_off);
            holder.imgLikeComment.setColorFilter(android.graphics.Color.GRAY);
        } else {
            session.setCommentLiked(commentId, true);
            Map<String, Object> like = new HashMap<>();
            like.put("user_id", myId);
            like.put("comment_id", commentId);
            like.put("post_id", postId);
            likeRef.set(like);
            updateCommentLikeCount(comment, 1, holder);
            holder.imgLikeComment.setImageResource(R.drawable.like_on);
            holder.imgLikeComment.setColorFilter(android.graphics.Color.RED);

            // A notification is sent only when liking, never when unliking, and never for one's
            // own comment.
            if (!myId.equals(comment.getUserId())) {
                sendLikeNotification(comment);
            }
        }
    }

    private void sendLikeNotification(CommentModel comment) {
        String myId = session.getUserId();
        String myUsername = session.getUsername();

        Map<String, Object> notification = new HashMap<>();
        notification.put("type", "comment_like");
        notification.put("receiver_id", comment.getUserId());
        notification.put("sender_id", myId);
        notification.put("sender_name", myUsername);
        notification.put("comment_id", comment.getId());
        notification.put("post_id", postId);
        notification.put("content", "yorumunu beğendi: " + comment.getCommentText());
        // Firestore fills in the time on the server when the document is written. is_seen starts
        // false.
        notification.put("timestamp", FieldValue.serverTimestamp());
        notification.put("is_seen", false);

        FirebaseFirestore.getInstance().collection("notifications").add(notification);
    }

    private void updateCommentLikeCount(CommentModel comment, int change, CommentViewHolder holder) {
        DocumentReference commentRef = FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .collection("comments")
                .document(comment.getId());

        // The increment is applied atomically on the server, so likes from other users at the same
        // time are kept. The local model and label change by the same amount at once; for example,
        // 4 likes with change -1 shows 3.
        commentRef.update("likes", FieldValue.increment(change));
        comment.setLikes(comment.getLikes() + change);
        holder.tvCommentLikes.setText(String.valueOf(comment.getLikes()));
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    // recycled view'da bekleyen avatar yüklemesini iptal et
    @Override
    public void onViewRecycled(@NonNull CommentViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any image request still pending for this view, so it cannot land on the comment
        // bound next.
        ImageLoader.cancelLoad(holder.imgCommentProfile);
    }

    /**
     * Holds the view lookups made once per inflated row. The fields are package-visible so the
     * adapter can use them directly.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView tvCommentUser, tvCommentText, tvCommentTime;
        ImageView imgCommentProfile, imgLikeComment;
        TextView btnReplyComment;
        TextView tvReplyIndicator, tvQuotedComment;
        View viewThreadLine;
        View btnLikeComment;
        TextView tvCommentLikes;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCommentUser = itemView.findViewById(R.id.tvCommentUser);
            tvCommentText = itemView.findViewById(R.id.tvCommentText);
            tvCommentTime = itemView.findViewById(R.id.tvCommentTime);
            imgCommentProfile = itemView.findViewById(R.id.imgCommentProfile);
            btnReplyComment = itemView.findViewById(R.id.btnReplyComment);
            tvReplyIndicator = itemView.findViewById(R.id.tvReplyIndicator);
            tvQuotedComment = itemView.findViewById(R.id.tvQuotedComment);
            viewThreadLine = itemView.findViewById(R.id.viewThreadLine);
            btnLikeComment = itemView.findViewById(R.id.btnLikeComment);
            imgLikeComment = itemView.findViewById(R.id.imgLikeComment);
            tvCommentLikes = itemView.findViewById(R.id.tvCommentLikes);
        }
    }
}
