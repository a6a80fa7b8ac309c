/*
 * Binds StoryModel items to avatar-and-name rows and opens StoryViewActivity at the tapped item. A
 * row shows the story's stored profile image. When that image is missing or "default", the row
 * uses an avatar from a per-adapter cache instead. One-off Firestore reads of users/{userId} fill
 * that cache. Because the cache is shared by every row, a later row by the same user can bind with
 * an avatar fetched for an earlier one.
 */
package com.evlevan.len;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryViewHolder> {

    private Context context;
    private List<StoryModel> storyList;
    /**
     * Maps userId to the avatar string read from Firestore; entries are only added, never removed,
     * while the adapter lives.
     */
    private Map<String, String> avatarCache = new HashMap<>();

    public StoryAdapter(Context context, List<StoryModel> storyList) {
        this.context = context;
        this.storyList = storyList;
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_story, parent, false);
        // Theming runs once per inflated view here, not on every bind.
        ThemeHelper.applyThemeToViewHierarchy(view, context);
        return new StoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        StoryModel story = storyList.get(position);

        // 1. Temizlik
        if (holder.userListener != null) {
            // Clears any registration left on a recycled holder before it is bound to this story.
            holder.userListener.remove();
            holder.userListener = null;
        }

        // 2. İsim Atama
        holder.tvUsername.setText(story.getUsername());

        // 3. Resim Yükleme (Anlık)
        // Önce hikayede kayıtlı resmi dene
        String currentImage = story.getUserProfileImage();

        // Eğer boşsa veya varsayılan ise, cache'e bak (Belki yüklenmiştir)
        if ((currentImage == null || currentImage.isEmpty() || "default".equals(currentImage)) && story.getUserId() != null) {
            String cachedImage = avatarCache.get(story.getUserId());
            if (cachedImage != null) {
                currentImage = cachedImage;
            }
        }

        // ImageLoader ile o an hangisi varsa onu bas
        ImageLoader.load(currentImage, holder.imgProfile);

        // 4. Avatar İndirme
        // Avatar hâlâ yoksa veya default ise Firestore'dan çek
        final String uploaderId = story.getUserId();
        final String finalCurrentImage = currentImage;

        // The read happens only when neither the story nor the cache gave a usable image. A cached
        // empty string counts as unusable, so that user is read again.
        if ((finalCurrentImage == null || finalCurrentImage.isEmpty() || "default".equals(finalCurrentImage))
                && uploaderId != null && !uploaderId.isEmpty()) {

            FirebaseFirestore.getInstance().collection("users").document(uploaderId)
                    .get().addOnSuccessListener(doc -> {
                        if (doc != null && doc.exists()) {
                            // Önce 'avatar', yoksa 'avatar_url' alanını dene
                            String avatar = doc.getString("avatar");
                            // The text "null" is treated like a missing value, so a document
                            // holding it in avatar falls back to avatar_url.
                            if (avatar == null || avatar.isEmpty() || "null".equals(avatar)) {
                                avatar = doc.getString("avatar_url");
                            }

                            // Only null is rejected, so an empty avatar_url is cached and loaded.
                            // If both fields are absent, nothing is cached and the next bind for
                            // this user reads again.
                            if (avatar != null) {
                                // Cache'e kaydet ki diğer hikayelerde tekrar indirmesin
                                avatarCache.put(uploaderId, avatar);

                                // Yeni resmi yükle (Eğer view hâlâ bu kullanıcının hikayesine bağlıysa)
                                int pos = holder.getBindingAdapterPosition();
                                // The holder may have been rebound to another story while the read
                                // was pending. The image is therefore set only if the row's
                                // current position still belongs to the same uploader.
                                if (pos != RecyclerView.NO_POSITION && uploaderId.equals(storyList.get(pos).getUserId())) {
                                    ImageLoader.load(avatar, holder.imgProfile);
                                }
                            }
                        }
                    });
        }

        // Tıklanınca hikaye görüntüleyiciyi aç
        holder.itemView.setOnClickListener(v -> {
            // Read at click time rather than captured at bind time, because inserts or removals
            // can shift the row after binding.
            int currentPos = holder.getBindingAdapterPosition();
            if (currentPos != RecyclerView.NO_POSITION) {
                Intent intent = new Intent(context, StoryViewActivity.class);
                // A copy of the whole list travels as a Serializable ArrayList together with the
                // tapped index. StoryViewActivity reads them back under the keys stories and
                // index.
                intent.putExtra("stories", new ArrayList<>(storyList));
                intent.putExtra("index", currentPos);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return storyList.size();
    }

    @Override
    public void onViewRecycled(@NonNull StoryViewHolder holder) {
        super.onViewRecycled(holder);
        // Hands the image view to ImageLoader.cancelLoad before the view is bound to another
        // story.
        ImageLoader.cancelLoad(holder.imgProfile);
    }

    static class StoryViewHolder extends RecyclerView.ViewHolder {
        ShapeableImageView imgProfile;
        TextView tvUsername;

        // Dinleyiciyi tutmak için değişken
        ListenerRegistration userListener;

        public StoryViewHolder(@NonNull View itemView) {
            super(itemView);
            imgProfile = itemView.findViewById(R.id.imgStoryProfile);
            tvUsername = itemView.findViewById(R.id.tvStoryUsername);
        }
    }
}
