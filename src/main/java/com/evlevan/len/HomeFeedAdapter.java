/*
 * Binds a shared list of posts to feed cards: each card's removal banner, author, community badge,
 * text, embedded music and code widgets, image or video, votes, comments link and menu, with
 * buttons that write to Firestore. Each bind of a video card builds a fresh ExoPlayer and keeps it
 * in players until that holder is rebound, recycled or deleted. handleVideoPlayback is the only
 * code here that starts playback: it plays at most one video and pauses the rest. The sound
 * setting and the batched view counter are shared by all cards. Comments open in a bottom sheet
 * that loads, threads and posts them.
 */
package com.evlevan.len;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every holder is rebound wholesale on each bind, so any view a branch shows must be hidden again
 * by the opposite branch; otherwise state from the previous post leaks into the card.
 */
public class HomeFeedAdapter extends RecyclerView.Adapter<HomeFeedAdapter.ViewHolder> {

    // Topluluk id'si -> ikon URL'i. Her kart için ayrı Firestore sorgusu
    // atmamak için ikon önbelleklenir.
    private static final Map<String, String> COMMUNITY_ICON_CACHE = new HashMap<>();

    /**
     * Used to inflate views and to start every activity opened from a card; when it is a
     * MainActivity, blocking a user also adds to that screen's blocked id set.
     */
    private Context context;
    /**
     * Held by reference, not copied, so deletions and blocks remove items from the caller's list
     * too; any change made to it outside this class needs a matching notify call.
     */
    private List<PostModel> posts;

    /**
     * Holds the like and downvote marks, the role, the theme color and the username and avatar
     * used for comments; the vote buttons read it when clicked, not when bound.
     */
    private SessionManager session;

    private FirebaseFirestore db;
    /**
     * Read once at construction, so a later sign-in or sign-out is not seen by this adapter. When
     * it is null, reactions, appeals, reports, blocks and moderation votes all return without
     * writing.
     */
    private String currentUserId;
    // Player holder bazında tutulur
    private Map<RecyclerView.ViewHolder, ExoPlayer> players = new IdentityHashMap<>();

    // Global sound durum bilgisi
    private boolean soundEnabled = false;

    /**
     * Highest position animated so far; starting at -1 lets position 0 animate, and because it
     * only grows, cards revisited by scrolling back appear without the fade-in.
     */
    private int lastPosition = -1;

    // Detay ekranı da aynı adapter'ı kullanır; detailMode açıkken metin kesme
    // devre dışı kalır.
    private static final int PREVIEW_CHAR_LIMIT = 180;
    /**
     * Read during binding only, so it must be set before items bind; cards already bound keep
     * their old line limits and listeners until they are rebound.
     */
    private boolean detailMode = false;

    // Görüntülenme sayacı: her gönderi bir kez sayılır, artışlar toplu yazılır.
    private final Set<String> countedViews = new HashSet<>();
    /**
     * countedViews keeps every id seen for this adapter's lifetime, so scrolling back to a card
     * never counts it twice; pendingViewIds holds only ids not yet written and is emptied by each
     * flush.
     */
    private final Set<String> pendingViewIds = new HashSet<>();
    /**
     * Posts to the main looper, so the delayed flush runs on the same thread as binding and the
     * two sets are never touched from two threads.
     */
    private final Handler viewFlushHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a flush is queued, so a burst of binds schedules one delayed write rather than
     * one per card.
     */
    private boolean viewFlushScheduled = false;

    /**
     * Creates the session helper and the Firestore handle once; all click handlers below share
     * them.
     */
    public HomeFeedAdapter(Context context, List<PostModel> posts) {
        this.context = context;
        this.posts = posts;
        this.session = new SessionManager(context);
        this.db = FirebaseFirestore.getInstance();

        this.currentUserId = FirebaseAuth.getInstance().getUid();

        // With stable ids RecyclerView matches holders to posts across notify calls, so getItemId
        // must return the same value for a post as long as it stays in the list.
        setHasStableIds(true);

    }

    /**
     * Derives the id from the hashCode of the post's id string, so the same post gives the same id
     * on every call; an out-of-range position or a post without an id yields NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= posts.size()) return RecyclerView.NO_ID;
        PostModel p = posts.get(position);
        if (p == null || p.getId() == null) return RecyclerView.NO_ID;

        // hızlı ve stabil
        return p.getId().hashCode();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card itself; the parent is still
        // passed so the layout params declared in the XML take effect.
        View view = LayoutInflater.from(context).inflate(R.layout.item_home_post, parent, false);
        // Kartı seçili temaya göre renklendir.
        ThemeHelper.applyThemeToViewHierarchy(view, context);
        return new ViewHolder(view);
    }

    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    /**
     * Called for new and reused holders alike; each section sets both its shown and hidden states.
     * Many holder fields are null-checked, so a layout without those views still binds.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PostModel post = posts.get(position);
        // The view is counted at bind time, so a card counts once it is bound, which can be before
        // it is fully on screen.
        countView(post);

        // ============================================================
        // GİZLENME KONTROLÜ + İTİRAZ
        // Gizlenmiş gönderi: banner + özel sebep metni.
        // Sahibine "İtiraz Et" butonu veya itiraz durumu gösterilir.
        // ============================================================
        if (holder.layoutRemovedOverlay != null) {
            // Text and appeal controls are set only in this branch; the other branch hides the
            // whole overlay, so stale text left inside it is never seen.
            if (post.isRemoved()) {
                holder.layoutRemovedOverlay.setVisibility(View.VISIBLE);

                // Sebep metnini seç
                String reasonText;
                // equals is called on the literal, so a null removal reason falls through to the
                // generic text instead of throwing.
                if ("community_vote".equals(post.getRemovalReason())) {
                    reasonText = "Sebep: Topluluk üyelerinin çoğunluğu kuralları ihlal ettiğini bildirdi.";
                } else {
                    reasonText = "Sebep: Topluluk kuralları ihlali.";
                }
                if (holder.tvRemovedReason != null) {
                    holder.tvRemovedReason.setText(reasonText);
                }
                if (holder.tvRemovedInfo != null) {
                    // The count is shown as stored on the model; for example 12 voters reads as
                    // "12 kişi kaldırılması için oy verdi".
                    int voters = post.getModerationVoterCount();
                    holder.tvRemovedInfo.setText(
                        voters + " kişi kaldırılması için oy verdi · Yalnızca sen görebilirsin");
                }

                // ── İtiraz mantığı ──
                // YALNIZCA gönderi sahibine gösterilir.
                //   - bekleyen itiraz    → "İtirazın inceleniyor" rozeti, buton yok
                //   - reddedilen itiraz  → "İtirazın reddedildi" rozeti, buton yok
                //   - itiraz yok         → "İtiraz Et" butonu göster
                boolean isOwnerOfRemoved = (post.getUploaderId() != null
                    && post.getUploaderId().equals(currentUserId));
                // The appeal logic runs only when both views exist. The branches are tested in
                // order, so a post flagged as both pending and rejected shows the pending badge.
                if (holder.btnAppeal != null && holder.tvAppealStatus != null) {
                    if (!isOwnerOfRemoved) {
                        holder.btnAppeal.setVisibility(View.GONE);
                        holder.tvAppealStatus.setVisibility(View.GONE);
                    } else if (post.hasPendingAppeal()) {
                        holder.btnAppeal.setVisibility(View.GONE);
                        holder.tvAppealStatus.setVisibility(View.VISIBLE);
                        holder.tvAppealStatus.setText("⏳ İtirazın inceleniyor");
                    } else if (post.isAppealRejected()) {
                        holder.btnAppeal.setVisibility(View.GONE);
                        holder.tvAppealStatus.setVisibility(View.VISIBLE);
                        holder.tvAppealStatus.setText("İtirazın reddedildi");
                    } else {
                        holder.btnAppeal.setVisibility(View.VISIBLE);
                        holder.tvAppealStatus.setVisibility(View.GONE);
                        // The listener is set only in this branch; in the others the button is
                        // GONE, so an older listener on it cannot fire.
                        holder.btnAppeal.setOnClickListener(v -> showAppealDialog(post, holder));
                    }
                }
            } else {
                holder.layoutRemovedOverlay.setVisibility(View.GONE);
            }
        }

        // ============================================================
        // ANONİM GÖNDERİ → AVATAR VE İSİM GİZLE
        // Anonim gönderilerde avatar boş, isim "Anonim"
        // ============================================================
        if (post.isAnonymous()) {
            // isMine marks the author's own anonymous post for them; a null URL is passed so the
            // avatar of the previously bound post is not kept.
            holder.tvUploaderName.setText(post.isMine() ? "Anonim (sen)" : "Anonim");
            ImageLoader.load(null, holder.imgAvatar);
        } else {
            // Avatar & Username
            // Profil fotoğrafı da URL — ImageLoader ile
            String avatar = post.getUploaderAvatar();
            ImageLoader.load(avatar, holder.imgAvatar);
            holder.tvUploaderName.setText(post.getUploaderName());
        }

        // ── Topluluk rozeti ──
        // Gönderi bir topluluğa paylaşıldıysa rozette topluluk ikonu ve adı
        // gösterilir. Normal (toplulukta olmayan) gönderilerde rozet GONE.
        if (holder.layoutCommunityBadge != null) {
            if (post.hasCommunity()) {
                holder.layoutCommunityBadge.setVisibility(View.VISIBLE);
                // The name and its white color are set on every bind, since a reused badge may
                // hold another community's name.
                holder.tvCommunityBadge.setText(post.getCommunityName());
                holder.tvCommunityBadge.setTextColor(android.graphics.Color.WHITE);

                // Topluluk adının baş harfi — ikon henüz yüklenmese de
                // rozette bir şey görünsün diye placeholder olarak yazılır.
                String cName = post.getCommunityName();
                if (holder.tvCommunityBadgeLetter != null) {
                    // Example: a community named "kodlama" shows "K", while a null or empty name
                    // shows "?".
                    holder.tvCommunityBadgeLetter.setText(
                        (cName == null || cName.isEmpty()) ? "?"
                            : cName.substring(0, 1).toUpperCase());
                }

                // İkon URL'i: önce gönderideki ikon, yoksa önbellek denenir.
                String cIcon = post.getCommunityIcon();
                String cId = post.getCommunityId();
                // The cache is consulted only when the post carries no icon, so an icon on the
                // post always wins over a cached one.
                if ((cIcon == null || cIcon.isEmpty()) && cId != null) {
                    cIcon = COMMUNITY_ICON_CACHE.get(cId);
                }

                if (holder.imgCommunityBadgeIcon != null) {
                    if (cIcon != null && !cIcon.isEmpty()) {
                        ImageLoader.load(cIcon, holder.imgCommunityBadgeIcon);
                    } else {
                        // Harf placeholder görünsün diye ImageView temizlenir.
                        holder.imgCommunityBadgeIcon.setImageDrawable(null);

                        // İkon URL'i gönderiyle birlikte gelmediyse topluluk
                        // belgesinden (icon_url alanı) çekilir.
                        if (cId != null && !COMMUNITY_ICON_CACHE.containsKey(cId)) {
                            // containsKey rather than get: an id mapped to an empty string has
                            // already been fetched and found without an icon, so it is not queried
                            // again on later binds.
                            ImageView target = holder.imgCommunityBadgeIcon;
                            String boundPostId = post.getId();
                            FirebaseFirestore.getInstance()
                                .collection("communities").document(cId)
                                .get()
                                .addOnSuccessListener(doc -> {
                                    // A missing document or a null field is cached as an empty
                                    // string, so every id that gets an answer ends up in the
                                    // cache.
                                    String url = doc.exists()
                                        ? doc.getString("icon_url") : "";
                                    COMMUNITY_ICON_CACHE.put(cId,
                                        url != null ? url : "");
                                    if (url == null || url.isEmpty()) return;
                                    // RecyclerView geri dönüşümünde bu ImageView
                                    // başka bir gönderiye atanmış olabilir; yanlış
                                    // rozete yanlış ikonu basmamak için yalnızca
                                    // hâlâ aynı gönderi bağlıysa uygulanır.
                                    Object tag = target.getTag(R.id.tvCommunityBadge);
                                    // The tag is written right after the request is issued, so by
                                    // the time this callback runs it names the post now bound to
                                    // this view; a mismatch means the view was reused and the icon
                                    // is dropped.
                                    if (tag == null || tag.equals(boundPostId)) {
                                        ImageLoader.load(url, target);
                                    }
                                });
                        }
                    }
                    // Eşzamansız ikon okumasının yanlış gönderiye ikon basmasını
                    // önlemek için hangi gönderiye ait olduğu etikete yazılır.
                    holder.imgCommunityBadgeIcon.setTag(R.id.tvCommunityBadge, post.getId());
                }

                // The listener captures the post of this bind, so each rebind replaces it with one
                // for the current post.
                holder.layoutCommunityBadge.setOnClickListener(v -> {
                    Intent intent = new Intent(context, CommunityDetailActivity.class);
                    intent.putExtra("community_id", post.getCommunityId());
                    context.startActivity(intent);
                });
            } else {
                holder.layoutCommunityBadge.setVisibility(View.GONE);
            }
        }

        // ── Gönderi başlığı (İsteğe bağlı) + açıklama ──
        // Başlık varsa açıklamadan önce ayrı bir satır olarak gösterilir.
        // Boşsa alan gizlenir.
        String title = post.getTitle();
        if (holder.tvTitle != null) {
            // A title of only spaces counts as empty and hides the row.
            if (title != null && !title.trim().isEmpty()) {
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(title);
                holder.tvTitle.setTextColor(android.graphics.Color.WHITE);
                holder.tvTitle.setMaxLines(detailMode ? Integer.MAX_VALUE : 4);
            } else {
                holder.tvTitle.setVisibility(View.GONE);
            }
        }

        // Detayda tam metin gösterilir. Ana akışta uzun yazılar yalnız dört satırla
        // sınırlanır ve açıklamaya veya başlığa dokunmak detay ekranını açar.
        String desc = post.getDescription();
        // Whitespace-only descriptions are hidden like null ones; the text is still set to empty
        // so a reused view shows nothing from the previous post.
        boolean hasDesc = desc != null && !desc.trim().isEmpty();
        holder.tvDescription.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
        holder.tvDescription.setText(hasDesc ? desc : "");
        holder.tvDescription.setMaxLines(detailMode ? Integer.MAX_VALUE : 4);
        holder.tvDescription.setEllipsize(detailMode ? null : android.text.TextUtils.TruncateAt.END);
        if (holder.tvReadMore != null) {
            // The link depends on character count, not lines: a 250-character description shows it
            // even if it fits in four lines, while a 150-character text with many line breaks is
            // cut at four lines without it.
            boolean needsMore = !detailMode && hasDesc && desc.length() > PREVIEW_CHAR_LIMIT;
            holder.tvReadMore.setVisibility(needsMore ? View.VISIBLE : View.GONE);
            if (needsMore) {
                holder.tvReadMore.setOnClickListener(v -> openPostDetail(post));
            }
        }
        // Only feed mode sets these listeners; in detail mode the views keep whatever listener
        // they already had.
        if (!detailMode) {
            View.OnClickListener openDetail = v -> openPostDetail(post);
            holder.tvDescription.setOnClickListener(openDetail);
            if (holder.tvTitle != null) holder.tvTitle.setOnClickListener(openDetail);
        }

        // ── Spotify parçası/albümü ──
        // Gönderiye bir link eklenmişse kart içindeki WebView, Spotify embed
        // oynatıcısını gösterir. Link yoksa alan tamamen gizlenir.
        if (holder.spotifyHolder != null) {
            if (post.hasSpotify()) {
                holder.spotifyHolder.setVisibility(View.VISIBLE);
                // Inflates the stub on first use, so cards that never show a track never create a
                // WebView.
                WebView spWeb = getSpotifyWeb(holder);
                if (spWeb != null) {
                    // Geri dönüşümde onPause ile durdurulmuş olabilir; yeniden başlatılır.
                    spWeb.onResume();
                    // Aynı URL'yi her bind'de baştan yükleme — WebView sıfırlanıp
                    // oynatıcı yeniden yüklenirdi.
                    Object tag = spWeb.getTag();
                    // The tag holds the URL last loaded into this WebView; loading happens only
                    // when the bound post's URL differs, so rebinding the same card keeps the
                    // player as it was.
                    if (!post.getSpotifyUrl().equals(tag)) {
                        spWeb.setTag(post.getSpotifyUrl());
                        spWeb.loadDataWithBaseURL("https://open.spotify.com",
                            SpotifyHelper.buildEmbedHtml(post.getSpotifyUrl()),
                            "text/html", "UTF-8", null);
                    }
                }
            } else {
                // The hidden branch must also blank the page, because a WebView reused for a post
                // without a track could otherwise keep playing.
                holder.spotifyHolder.setVisibility(View.GONE);
                // Eski URL etikette kalmasın diye temizlenir ve sayfa boşaltılır.
                if (holder.webSpotify != null && holder.webSpotify.getTag() != null) {
                    // Only a WebView that was inflated and tagged is blanked; holders that never
                    // showed a track skip this.
                    holder.webSpotify.setTag(null);
                    holder.webSpotify.loadUrl("about:blank");
                }
            }
        }

        // ── Kod projesi ──
        // Gönderide kod varsa kart içinde bir "Çalıştır" önizlemesi gösterilir.
        if (holder.codeContainer != null) {
            if (post.hasCode()) {
                // The cover is shown again on every bind, so a rebound card never keeps a preview
                // started for a different post.
                holder.codeContainer.setVisibility(View.VISIBLE);
                // Varsayılan: önizleme kapalı; yalnızca "Çalıştır"a basılınca açılır.
                holder.codeCover.setVisibility(View.VISIBLE);
                // stop is applied only to an existing WebView; getCodeWeb is not called here, so
                // binding never inflates the stub.
                if (holder.webCode != null) {
                    holder.webCode.setVisibility(View.GONE);
                    CodeRunner.stop(holder.webCode);
                }
                // Runs the HTML, CSS and JS of the post captured at bind; tapping again reruns the
                // same code.
                holder.btnRunCode.setOnClickListener(v -> {
                    holder.codeCover.setVisibility(View.GONE);
                    WebView cw = getCodeWeb(holder);
                    if (cw != null) {
                        cw.setVisibility(View.VISIBLE);
                        // ViewHolder recycle sonrası geri gelindiğinde WebView
                        // duraklamış olabilir; tekrar açılması için onResume gerekir.
                        cw.onResume();
                        CodeRunner.run(cw, post.getCodeHtml(), post.getCodeCss(), post.getCodeJs());
                    }
                });
                if (holder.btnCodeFullscreen != null) {
                    // The fullscreen screen gets the three code parts and the title as extras, so
                    // it can run the project without reading the post again.
                    holder.btnCodeFullscreen.setOnClickListener(v -> {
                        Intent i = new Intent(context, CodeViewActivity.class);
                        i.putExtra(CodeViewActivity.EXTRA_HTML, post.getCodeHtml());
                        i.putExtra(CodeViewActivity.EXTRA_CSS, post.getCodeCss());
                        i.putExtra(CodeViewActivity.EXTRA_JS, post.getCodeJs());
                        i.putExtra(CodeViewActivity.EXTRA_TITLE, post.getTitle());
                        context.startActivity(i);
                    });
                }
            } else {
                holder.codeContainer.setVisibility(View.GONE);
                if (holder.webCode != null) CodeRunner.stop(holder.webCode);
            }
        }

        // ----------------- MEDYA -----------------
        boolean hasImage = post.getImageUrl() != null && !post.getImageUrl().isEmpty();
        boolean hasVideo = post.getVideoUrl() != null && !post.getVideoUrl().isEmpty();

        // Video takes priority: a post with both URLs shows only the video.
        if (hasVideo) {
            // IMAGE GÖRÜNMEZ OLSUN
            holder.imgPost.setVisibility(View.GONE);
            // A null URL with the progress bar passed clears the image slot left by the previous
            // post while the view is hidden.
            ImageLoader.load(null, holder.imgPost, holder.progressMedia);

            // VIDEO GÖRÜNÜR OLSUN
            holder.videoPost.setVisibility(View.VISIBLE);
            holder.btnFullScreen.setVisibility(View.VISIBLE);
            holder.progressMedia.setVisibility(View.VISIBLE);

            // Holder'a bağlı eski player'ı bırak
            releasePlayer(holder);

            // =========================
            // ExoPlayer Optimized
            // =========================
            LoadControl loadControl =
                new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        15000,  // minimum tampon (ms)
                        50000,  // maksimum tampon (ms)
                        1000,   // oynatmaya başlamak için tampon (ms)
                        1500    // yeniden tamponlamadan sonra oynatmak için tampon (ms)
                    )
                    .build();

            // The cast requires the application object to be a GlobalApplication; every player
            // built here reads through the same data source factory it provides.
            DataSource.Factory cacheDataSourceFactory = ((GlobalApplication) context.getApplicationContext())
                .getCacheDataSourceFactory();
            // A new player is built on every bind of a video card, even when the same post is
            // rebound, so playback starts over from the beginning.
            ExoPlayer player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(cacheDataSourceFactory))
                .setLoadControl(loadControl)
                .build();

            // Registration is what lets handleVideoPlayback, the sound toggle and recycling reach
            // this player; one missing from the map would never be paused or released by this
            // class.
            players.put(holder, player);

            // Ses durumuna göre başlat
            player.setVolume(soundEnabled ? 1f : 0f);

            holder.videoPost.setPlayer(player);

            // Volume butonu gösterilsin
            if (holder.btnVolume != null) {
                holder.btnVolume.setVisibility(View.VISIBLE);
                holder.btnVolume.setImageResource(
                    soundEnabled ? R.drawable.ic_volume_on : R.drawable.ic_volume_off
                );
            }

            // Player state: loading göstergesi
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Only READY and BUFFERING change the spinner; IDLE and ENDED leave it as it
                    // was, and with REPEAT_MODE_ALL the player loops rather than ending.
                    if (playbackState == Player.STATE_READY) {
                        holder.progressMedia.setVisibility(View.GONE); // artık playerView loading yok
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        holder.progressMedia.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Video kaynağı
            MediaItem mediaItem = MediaItem.fromUri(post.getVideoUrl());
            player.setMediaItem(mediaItem);
            player.prepare();
            // The player stays paused until handleVideoPlayback picks this card, which is the only
            // place here that calls play.
            player.setPlayWhenReady(false); // ekranda oynayınca başlayacak
            player.setRepeatMode(Player.REPEAT_MODE_ALL);

            // VIDEO TIKLAYINCA: toggle sound
            View.OnClickListener toggleSound = v -> {
                // The flag is adapter-wide: one tap mutes or unmutes every registered player and
                // updates each holder's icon, and players built later start at the same volume.
                soundEnabled = !soundEnabled;
                applySoundToAllPlayers();
            };

            // The same toggle is set on the player view and on the volume button, so both change
            // the shared sound state.
            holder.videoPost.setOnClickListener(toggleSound);
            if (holder.btnVolume != null) holder.btnVolume.setOnClickListener(toggleSound);

            // TAM EKRAN BUTONU
            holder.btnFullScreen.setOnClickListener(v -> {
                Intent intent = new Intent(context, FullScreenImageActivity.class);
                intent.putExtra("video_url", post.getVideoUrl());
                context.startActivity(intent);
            });

            // Returning true consumes the long press, so the click that would otherwise follow
            // does not also toggle the sound.
            holder.videoPost.setOnLongClickListener(v -> {
                Intent intent = new Intent(context, FullScreenImageActivity.class);
                intent.putExtra("video_url", post.getVideoUrl());
                context.startActivity(intent);
                return true;
            });

        } else if (hasImage) {
            // VIDEO GÖRÜNMEZ OLSUN
            holder.videoPost.setVisibility(View.GONE);
            holder.btnFullScreen.setVisibility(View.GONE);
            if (holder.btnVolume != null) holder.btnVolume.setVisibility(View.GONE);

            // A holder that showed a video on its previous bind still owns that player; it must be
            // released here or it would keep running behind the image.
            releasePlayer(holder);

            // IMAGE GÖRÜNÜR OLSUN
            holder.imgPost.setVisibility(View.VISIBLE);
            ImageLoader.load(post.getImageUrl(), holder.imgPost, holder.progressMedia);

            // Opens the image in full screen using the URL of the post captured at this bind.
            holder.imgPost.setOnClickListener(v -> {
                Intent intent = new Intent(context, FullScreenImageActivity.class);
                intent.putExtra("image_url", post.getImageUrl());
                context.startActivity(intent);
            });

        } else {
            // Ne video ne image varsa hepsini gizle
            holder.imgPost.setVisibility(View.GONE);
            holder.videoPost.setVisibility(View.GONE);
            holder.btnFullScreen.setVisibility(View.GONE);
            holder.progressMedia.setVisibility(View.GONE);

            ImageLoader.load(null, holder.imgPost, holder.progressMedia);
            releasePlayer(holder);
        }

        // Computed from the same two flags after the branch, so the container is visible exactly
        // when an image or a video was shown.
        holder.mediaContainer.setVisibility(
            (hasImage || hasVideo) ? View.VISIBLE : View.GONE
        );

        // ----------------- upvote -----------------
        holder.tvLikes.setText(String.valueOf(post.getLikes()));
        // Relative time is computed at bind only, with minute resolution, so it does not update
        // while the card stays on screen.
        holder.tvTime.setText(DateUtils.getRelativeTimeSpanString(
            post.getCreatedAt(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

        // UP-DOWN VOTE
        holder.btnUpvote.setSelected(session.isLiked(post.getId()));
        // Selected states come from the session marks, not from Firestore, and are recomputed on
        // each bind.
        holder.btnDownvote.setSelected(session.isDownvoted(post.getId()));

        // UPVOTE GÜNCELLE
        holder.btnUpvote.setOnClickListener(v -> {
            // Example: likes at 10 with a downvote. Tapping up removes the downvote and adds the
            // like, delta +2, showing 12. Tapping up again gives delta -1, showing 11. From no
            // vote, one tap gives +1.
            boolean isLiked = session.isLiked(post.getId());
            boolean isDownvoted = session.isDownvoted(post.getId());
            int likesDelta = 0;

            if (isLiked) {
                likesDelta = -1;
                session.removeLike(post.getId());
                holder.btnUpvote.setSelected(false);
            } else {
                likesDelta = 1;
                if (isDownvoted) {
                    likesDelta = 2;
                    session.removeDownvote(post.getId());
                    holder.btnDownvote.setSelected(false);
                }
                session.setLiked(post.getId());
                holder.btnUpvote.setSelected(true);
                // Only adding an upvote is logged; removing one logs nothing.
                logReaction(post, "like");
            }

            // The model and label change first and the server increment is sent without waiting,
            // so the shown count changes even when the write fails.
            int newLikes = post.getLikes() + likesDelta;
            post.setLikes(newLikes);
            holder.tvLikes.setText(String.valueOf(newLikes));
            db.collection("posts").document(post.getId())
                .update("likes", FieldValue.increment(likesDelta));
        });

// DOWNVOTE GÜNCELLE
        holder.btnDownvote.setOnClickListener(v -> {
            // Mirror of the upvote: from 10 with a like, a downvote removes the like and applies
            // -2, showing 8; tapping down again applies +1, showing 9.
            boolean isDownvoted = session.isDownvoted(post.getId());
            boolean isLiked = session.isLiked(post.getId());
            int likesDelta = 0;

            if (isDownvoted) {
                likesDelta = 1;
                session.removeDownvote(post.getId());
                holder.btnDownvote.setSelected(false);
            } else {
                likesDelta = -1;
                if (isLiked) {
                    likesDelta = -2;
                    session.removeLike(post.getId());
                    holder.btnUpvote.setSelected(false);
                }
                session.setDownvoted(post.getId());
                holder.btnDownvote.setSelected(true);
                // Only a new downvote is logged as a reaction; cancelling one logs nothing.
                logReaction(post, "downvote");
            }

            int newLikes = post.getLikes() + likesDelta;
            post.setLikes(newLikes);
            holder.tvLikes.setText(String.valueOf(newLikes));
            db.collection("posts").document(post.getId())
                .update("likes", FieldValue.increment(likesDelta));
        });

        // ----------------- comment -----------------
        int commentCount = post.getComments();

        // Example: 3 comments read "3 yorumun tümünü gör"; zero shows an invitation to comment
        // instead.
        if (commentCount > 0) {
            holder.tvViewComments.setText(commentCount + " yorumun tümünü gör");
        } else {
            holder.tvViewComments.setText("Yorum yap");
        }

        holder.tvViewComments.setVisibility(View.VISIBLE);
        holder.tvViewComments.setTextColor(android.graphics.Color.WHITE);
        // The link and the comment button open the same sheet and pass this holder, so a
        // successful post can update this card's count.
        holder.tvViewComments.setOnClickListener(v -> showCommentsDialog(post, holder));
        // The share button opens PostShareActivity; the comment button opens the comments sheet.
        holder.btnShare.setOnClickListener(v -> context.startActivity(new Intent(context, PostShareActivity.class)
                .putExtra("post_id", post.getId()).putExtra("post_title", post.getTitle())
                .putExtra("post_image", post.getImageUrl()).putExtra("post_video", post.getVideoUrl())
                .putExtra("uploader_name", post.getUploaderName())));
        // Share sends only ids, title, media URLs and uploader name; the share screen gets no
        // description or code.
        holder.btnComment.setOnClickListener(v -> showCommentsDialog(post, holder));

        // ----------------- username click -----------------
        holder.tvUploaderName.setOnClickListener(v -> {
            // Anonim gönderide profil açılmaz
            if (post.isAnonymous()) {
                android.widget.Toast.makeText(context,
                    "Bu gönderi anonim paylaşıldı.",
                    android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // target_uid and uploader_id carry the same id, so the profile screen can read either
            // key.
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("target_uid", post.getUploaderId());
            intent.putExtra("uploader_id", post.getUploaderId());
            intent.putExtra("uploader_name", post.getUploaderName());
            context.startActivity(intent);
        });

        // ----------------- post menusu -----------------
        holder.btnMenu.setOnClickListener(v -> {
            // The menu is built at click time, so role and ownership are checked as they are then,
            // not as they were at bind.
            PopupMenu popup = new PopupMenu(context, v);

            // Owners see only the delete entry; other users see the two vote entries, report and
            // block, and also delete when their role is admin.
            boolean isAdmin = "admin".equals(session.getRole());
            boolean isOwner = (post.getUploaderId() != null && post.getUploaderId().equals(currentUserId))
                    || post.isMine();

            // 1. Sahibi olmayanlara oy verme, şikayet ve engelleme seçenekleri
            if (!isOwner) {
                popup.getMenu().add("Kaldırılması için oy ver");
                popup.getMenu().add("Korunması için oy ver");
                popup.getMenu().add("Şikayet Et");
                popup.getMenu().add("Bu kullanıcıyı engelle");
            }

            // 2. Silme seçeneği SADECE gönderi sahibine (veya Admin'e) gösterilir
            if (isOwner || isAdmin) {
                popup.getMenu().add("Sil");
            }

            popup.setOnMenuItemClickListener(item -> {
                // Items are matched by their title text, so renaming an entry above needs the same
                // change here.
                if (item.getTitle().equals("Kaldırılması için oy ver")) {
                    showReportDialog(post);
                } else if (item.getTitle().equals("Korunması için oy ver")) {
                    castKeepVote(post);
                } else if (item.getTitle().equals("Şikayet Et")) {
                    showReportToAdminDialog(post);
                } else if (item.getTitle().equals("Bu kullanıcıyı engelle")) {
                    confirmBlockUser(post);
                } else if (item.getTitle().equals("Sil")) {

                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("Postu Sil")
                            .setMessage(isAdmin && !isOwner ? "Yönetici olarak bu gönderiyi silmek istediğine emin misin?" : "Bu gönderiyi silmek istediğine emin misin?")
                            .setPositiveButton("Sil", (d, w) -> {
                                // The position is read when the user confirms, not at bind,
                                // because items above may have been removed meanwhile; NO_POSITION
                                // means the card is gone and nothing is deleted.
                                int currentPos = holder.getBindingAdapterPosition();
                                if (currentPos != RecyclerView.NO_POSITION) {
                                    releasePlayer(holder);
                                    // The delete is not awaited; the card leaves the list at once
                                    // whatever the server answers.
                                    db.collection("posts").document(post.getId()).delete();
                                    posts.remove(currentPos);
                                    notifyItemRemoved(currentPos);
                                }
                            })
                            .setNegativeButton("Vazgeç", null)
                            .create();

                    dialog.show();
                    // Fonts are applied after show because the dialog's content views are created
                    // when it is shown.
                    FontHelper.applyFont(dialog.getWindow().getDecorView());
                }
                return true;
            });

            popup.show();
        });

        // Uses the holder's current binding position, which during a bind matches the position
        // being bound.
        setAnimation(holder.itemView, holder.getBindingAdapterPosition());
    }

    /**
     * Fades and slides a card up 100 pixels over 400 ms only when its position is higher than
     * every position animated before. Example: after positions 0 to 5 animate, scrolling back to 3
     * shows it at once, while 6 animates.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {

            viewToAnimate.setAlpha(0f);
            viewToAnimate.setTranslationY(100f);

            viewToAnimate.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();

            lastPosition = position;
        }
    }

    /**
     * Pauses without releasing, so players keep their media and handleVideoPlayback can resume the
     * chosen one later.
     */
    public void pauseAllPlayers() {
        for (ExoPlayer player : players.values()) {
            if (player != null) player.pause();
        }
    }

    /**
     * Writes queued view counts now; the delayed flush that was already posted then finds the
     * queue empty and writes nothing. Every player is then released and forgotten, and later binds
     * still work since they build new players.
     */
    public void releaseAllPlayers() {
        flushPendingViews();
        for (ExoPlayer player : players.values()) {
            if (player != null) player.release();
        }
        players.clear();
    }

    // Spotify widget'ı yalnızca gerektiğinde şişirilir (ViewStub).
    private WebView getSpotifyWeb(ViewHolder holder) {
        // ViewStub.inflate takes the stub out of the hierarchy, so after the first inflate the
        // stub lookup returns null and the WebView is found by the webSpotify id. configureWebView
        // runs only on the inflating path.
        if (holder.webSpotify == null) {
            ViewStub stub = holder.itemView.findViewById(R.id.spotifyStub);
            if (stub != null) {
                holder.webSpotify = (WebView) stub.inflate();
                SpotifyHelper.configureWebView(holder.webSpotify);
            } else {
                // Stub bulunamazsa (zaten şişirilmiş) doğrudan WebView alınır.
                holder.webSpotify = holder.itemView.findViewById(R.id.webSpotify);
            }
        }
        return holder.webSpotify;
    }

    // Kod widget'ı da aynı tembel mantıkla: yalnızca "Çalıştır"a basılınca şişer.
    private WebView getCodeWeb(ViewHolder holder) {
        // Same pattern as the Spotify widget: configureSecure runs only when this call inflates
        // the stub; a WebView found by id is used as it is.
        if (holder.webCode == null) {
            ViewStub stub = holder.itemView.findViewById(R.id.codeWebStub);
            if (stub != null) {
                holder.webCode = (WebView) stub.inflate();
                CodeRunner.configureSecure(holder.webCode);
            } else {
                holder.webCode = holder.itemView.findViewById(R.id.webCode);
            }
        }
        return holder.webCode;
    }

    // Ekran merkezine en yakın, yeterince görünür videoyu oynat; diğerlerini durdur
    public void handleVideoPlayback(RecyclerView recyclerView) {
        // Picks at most one holder whose video is at least 40% visible and whose centre is nearest
        // the target point, plays it and pauses every other player, then resumes or pauses the
        // music widgets around the visible range. The cast requires a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        // Both positions are NO_POSITION (-1) when nothing is laid out; the range check in the
        // loop skips such an index.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        // The target is the vertical middle of the root view on screen, so the choice is relative
        // to the window rather than the list; the list's own centre is used only when the root has
        // no height yet.
        View root = recyclerView.getRootView();
        int rvCenterY;
        if (root != null && root.getHeight() > 0) {
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            rvCenterY = loc[1] + root.getHeight() / 2;
        } else {
            int[] rvLoc = new int[2];
            recyclerView.getLocationOnScreen(rvLoc);
            rvCenterY = rvLoc[1] + recyclerView.getHeight() / 2;
        }

        ViewHolder bestHolder = null;
        int bestDist = Integer.MAX_VALUE;

        for (int i = first; i <= last; i++) {
            if (i < 0 || i >= getItemCount()) continue;
            ViewHolder vh = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (vh == null) continue;
            if (vh.videoPost.getVisibility() != View.VISIBLE) continue;

            int videoH = vh.videoPost.getHeight();
            if (videoH <= 0) continue;

            Rect bounds = new Rect();
            boolean visible = vh.videoPost.getGlobalVisibleRect(bounds);
            if (!visible) continue;

            // Example: a 600-pixel video with 300 pixels on screen gives 0.5 and qualifies; with
            // 200 pixels it gives about 0.33 and is skipped.
            float visibleFraction = (float) bounds.height() / videoH;
            if (visibleFraction < 0.40f) continue; // %40 altı oynatma

            int[] vLoc = new int[2];
            vh.videoPost.getLocationOnScreen(vLoc);
            int videoCenterY = vLoc[1] + (videoH / 2);

            // Only a strictly smaller distance replaces the choice, so on a tie the earlier card
            // wins.
            int dist = Math.abs(videoCenterY - rvCenterY);
            if (dist < bestDist) {
                bestDist = dist;
                bestHolder = vh;
            }
        }

        // players is keyed by holder identity, so this finds the player created at that holder's
        // most recent video bind.
        ExoPlayer bestPlayer = bestHolder != null ? players.get(bestHolder) : null;

        // Tek video: diğerlerini kesin durdur
        for (Map.Entry<RecyclerView.ViewHolder, ExoPlayer> e : players.entrySet()) {
            ExoPlayer p = e.getValue();
            if (p == null) continue;

            // Every other player is paused so that at most one video plays, including players of
            // holders that are off screen but not yet recycled and players still buffering.
            if (p != bestPlayer && p.getPlayWhenReady()) {
                p.pause();
            }
        }

        // Seçilen varsa oynat
        if (bestPlayer != null && !bestPlayer.isPlaying()) {
            // isPlaying is false while paused or buffering; a player in IDLE, for instance after
            // an error or stop, is prepared again before play.
            int state = bestPlayer.getPlaybackState();
            if (state == Player.STATE_IDLE) bestPlayer.prepare();
            bestPlayer.play();
        }

        // Spotify parçası/albümü: yalnızca ekranda yeterince görünen kartın widget'ı
        // devam etsin. Diğerlerinde önce çalma JS ile durdurulur, ardından
        // WebView duraklatılır.
        int spFirst = Math.max(0, first - 1);
        // The scan runs one position past each end of the visible range, clamped to the list, so a
        // widget whose card has just scrolled out is paused too. Example: visible 3 to 6 in a
        // 20-item list scans 2 to 7.
        int spLast = Math.min(getItemCount() - 1, last + 1);
        for (int i = spFirst; i <= spLast; i++) {
            ViewHolder svh = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (svh == null || svh.webSpotify == null) continue;
            // Spotify alanı gizliyse yok sayılır.
            if (svh.spotifyHolder == null || svh.spotifyHolder.getVisibility() != View.VISIBLE) continue;
            android.graphics.Rect sb = new android.graphics.Rect();
            boolean sVisible = svh.webSpotify.getGlobalVisibleRect(sb);
            int sHeight = svh.webSpotify.getHeight();
            // A widget needs at least 60% of its height on screen, a stricter bar than the 40% for
            // video.
            boolean onScreen = sVisible && sHeight > 0 && sb.height() >= sHeight * 0.60f;
            if (onScreen) {
                svh.webSpotify.onResume();
            } else {
                // A paused widget resumes on a later pass that finds it on screen, and the bind
                // path also calls onResume.
                svh.webSpotify.evaluateJavascript("spfPause();", null);
                svh.webSpotify.onPause();
            }
        }
    }

    /**
     * Only holders that currently own a player get their icon updated; the rest read the flag on
     * their next video bind.
     */
    private void applySoundToAllPlayers() {
        for (Map.Entry<RecyclerView.ViewHolder, ExoPlayer> e : players.entrySet()) {
            ExoPlayer p = e.getValue();
            if (p != null) p.setVolume(soundEnabled ? 1f : 0f);

            // İkon güncelle (holder üzerinden)
            RecyclerView.ViewHolder key = e.getKey();
            if (key instanceof ViewHolder) {
                ImageView vol = ((ViewHolder) key).btnVolume;
                if (vol != null) {
                    vol.setImageResource(
                        soundEnabled ? R.drawable.ic_volume_on : R.drawable.ic_volume_off
                    );
                }
            }
        }
    }

    // Her gönderi bir kez sayılır; artışlar kısa bir gecikmeyle toplu olarak
    // Firestore'a yazılır.
    private void countView(PostModel post) {
        // Posts without an id are never counted, and an id already counted by this adapter returns
        // at once.
        if (post == null || post.getId() == null) return;
        if (countedViews.contains(post.getId())) return;

        countedViews.add(post.getId());
        pendingViewIds.add(post.getId());
        if (!viewFlushScheduled) {
            viewFlushScheduled = true;
            // The first new id starts a 2000 ms window; every id gathered in that window is
            // written by the same flush.
            viewFlushHandler.postDelayed(this::flushPendingViews, 2000);
        }
    }

    /**
     * The flag is cleared first so a later countView schedules a fresh flush. The ids are copied
     * and the set emptied before the batch is built; each id gets a views increment of one, the
     * loop stops after 400 updates, and the commit is not awaited.
     */
    private void flushPendingViews() {
        viewFlushScheduled = false;
        if (pendingViewIds.isEmpty()) return;

        List<String> ids = new ArrayList<>(pendingViewIds);
        pendingViewIds.clear();

        com.google.firebase.firestore.WriteBatch batch = db.batch();
        int count = 0;
        for (String id : ids) {
            batch.update(
                db.collection("posts").document(id),
                "views",
                FieldValue.increment(1)
            );
            count++;
            if (count >= 400) break;
        }
        batch.commit();
    }

    /**
     * Runs when a card leaves the bound set: it cancels image loads, hides the volume button,
     * stops the code preview, pauses the music widget and releases the player, so nothing keeps
     * running for an unseen card.
     */
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);

        // Görsel yükleme istekleri iptal
        ImageLoader.cancelLoad(holder.imgAvatar);
        ImageLoader.cancelLoad(holder.imgPost);

        if (holder.btnVolume != null) {
            holder.btnVolume.setVisibility(View.GONE);
        }

        // Önizleme WebView'ini durdur — arka planda kod çalışmaya devam etmesin.
        if (holder.webCode != null) CodeRunner.stop(holder.webCode);
        // Spotify oynatıcısını duraklat — kart ekrandan çıkınca ses kesilsin.
        if (holder.webSpotify != null) {
            holder.webSpotify.evaluateJavascript("spfPause();", null);
            holder.webSpotify.onPause();
        }

        // Removing the player here also drops it from the map, so later playback passes and the
        // sound toggle no longer see it.
        releasePlayer(holder);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * remove returns the mapped player or null, so a holder without a player does nothing and a
     * second call for the same holder does nothing.
     */
    private void releasePlayer(RecyclerView.ViewHolder holder) {
        ExoPlayer p = players.remove(holder);
        if (p != null) p.release();
    }

    // ============================
    // ILGI ALANI LOGLAMA
    // ============================
    private void logReaction(PostModel post, String type) {
        // Writes one document with an auto id per reaction, so liking, un-liking and liking again
        // adds two entries. A null or empty category is stored as Categories.DEFAULT and the
        // timestamp is set by the server.
        if (currentUserId == null || post == null) return;

        String category = post.getCategory();
        if (category == null || category.isEmpty()) category = Categories.DEFAULT;

        Map<String, Object> reaction = new HashMap<>();
        reaction.put("user_id", currentUserId);
        reaction.put("post_id", post.getId());
        reaction.put("category", category);
        reaction.put("type", type);
        reaction.put("timestamp", FieldValue.serverTimestamp());

        db.collection("post_reactions").add(reaction);
    }

    /**
     * Gönderinin detay ekranını açar.
     */
    private void openPostDetail(PostModel post) {
        // Only the post id travels in the intent; a post without an id opens nothing.
        if (post == null || post.getId() == null) return;
        Intent i = new Intent(context, PostDetailActivity.class);
        i.putExtra("post_id", post.getId());
        context.startActivity(i);
    }

    // ============================================================
    // GÖNDERİ SAHİBİ İTİRAZ EDER
    // — Gizlenmiş gönderide "İtiraz Et" butonuna basılır
    // — İncelenmek üzere "appeals" collection'ına yazılır
    // ============================================================
    private void showAppealDialog(PostModel post, ViewHolder holder) {
        // Ownership is checked here again, apart from the visibility rules that show the button in
        // onBindViewHolder.
        if (currentUserId == null) return;

        // Güvenlik: yalnızca gönderi sahibi itiraz edebilir
        if (post.getUploaderId() == null || !post.getUploaderId().equals(currentUserId)) {
            android.widget.Toast.makeText(context,
                "Yalnızca gönderi sahibi itiraz edebilir.",
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        android.widget.EditText input = new android.widget.EditText(context);
        input.setHint("İtiraz gerekçeni yaz (isteğe bağlı)");
        input.setMinLines(3);
        input.setPadding(40, 30, 40, 30);

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle("İtiraz Et")
            .setMessage("Gönderinin haksız kaldırıldığını düşünüyorsan itiraz edebilirsin. İtirazın bir yönetici tarafından incelenecek. İnceleme süresince gönderi gizli kalır.")
            .setView(input)
            .setPositiveButton("İtirazı Gönder", (d, w) -> {
                // The reason is optional: an empty input is stored as an empty string.
                String reason = input.getText().toString().trim();

                Map<String, Object> appeal = new HashMap<>();
                appeal.put("post_id", post.getId());
                appeal.put("owner_id", currentUserId);
                appeal.put("reason", reason);
                appeal.put("status", "pending");
                appeal.put("created_at", FieldValue.serverTimestamp());

                // documentId = "<postId>_<userId>" — yalnızca bir aktif itiraz
                String appealId = post.getId() + "_" + currentUserId;
                // set on a fixed id replaces any earlier appeal by the same owner for the same
                // post, so there is at most one appeal document per owner and post, for example
                // postA_userB.
                db.collection("appeals").document(appealId)
                    .set(appeal)
                    .addOnSuccessListener(aVoid -> {
                        // Hem modeli hem Firestore'u güncelle
                        db.collection("posts").document(post.getId())
                            .update("appealStatus", "pending");
                        // The post's appealStatus update is not awaited; the model and the holder
                        // change at once so the card shows the pending badge.
                        post.setAppealStatus("pending");
                        // Butonu gizle, durum metnini göster (hemen)
                        if (holder.btnAppeal != null) holder.btnAppeal.setVisibility(View.GONE);
                        if (holder.tvAppealStatus != null) {
                            holder.tvAppealStatus.setVisibility(View.VISIBLE);
                            holder.tvAppealStatus.setText("⏳ İtirazın inceleniyor");
                        }
                        android.widget.Toast.makeText(context,
                            "İtirazın alındı. Bir yönetici en kısa sürede inceleyecek.",
                            android.widget.Toast.LENGTH_LONG).show();
                    })
                    .addOnFailureListener(e -> {
                        android.widget.Toast.makeText(context,
                            "İtiraz gönderilemedi: " + e.getMessage(),
                            android.widget.Toast.LENGTH_SHORT).show();
                    });
            })
            .setNegativeButton("Vazgeç", null)
            .create();

        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    // ============================================================
    // ŞİKAYET ET — gönderiyi yöneticilere şikayet eder.
    // ============================================================
    private void showReportToAdminDialog(PostModel post) {
        String[] reasons = {
            "Spam veya yanıltıcı",
            "Taciz veya zorbalık",
            "Nefret söylemi",
            "Şiddet veya tehlikeli içerik",
            "Cinsel içerik",
            "Çocuk istismarı",
            "Telif hakkı ihlali",
            "Diğer"
        };

        new AlertDialog.Builder(context)
            .setTitle("Şikayet nedeni")
            .setItems(reasons, (d, which) -> {
                // which indexes the same array that was shown, so the stored reason is exactly the
                // label the user tapped.
                submitReport(post, reasons[which]);
            })
            .setNegativeButton("Vazgeç", null)
            .show();
    }

    /**
     * Stores the reporter, reason and a copy of the post's title, description, uploader and image
     * URL at report time, with nulls written as empty strings, so the report keeps those values
     * even if the post later changes.
     */
    private void submitReport(PostModel post, String reason) {
        if (currentUserId == null) return;

        Map<String, Object> report = new HashMap<>();
        report.put("post_id", post.getId());
        report.put("reporter_id", currentUserId);
        report.put("reason", reason);

        // ── Gönderi anlık görüntüsü ──
        // Şikayet belgesinde gönderinin başlığı, açıklaması, sahibi ve
        // varsa görseli de saklanır.
        report.put("post_title",
                post.getTitle() != null ? post.getTitle() : "");
        report.put("post_description",
                post.getDescription() != null ? post.getDescription() : "");
        report.put("post_uploader_name",
                post.getUploaderName() != null ? post.getUploaderName() : "");
        report.put("post_uploader_id",
                post.getUploaderId() != null ? post.getUploaderId() : "");
        report.put("post_image_url",
                post.getImageUrl() != null ? post.getImageUrl() : "");

        report.put("status", "pending");
        report.put("created_at", FieldValue.serverTimestamp());

        // One document per reporter and post: reporting again with another reason overwrites the
        // earlier one and sets status back to pending.
        String reportId = post.getId() + "_" + currentUserId;
        db.collection("reports").document(reportId)
            .set(report)
            .addOnSuccessListener(v ->
                android.widget.Toast.makeText(context,
                    "Şikayetin alındı. En kısa sürede incelenecek.",
                    android.widget.Toast.LENGTH_LONG).show())
            .addOnFailureListener(e ->
                android.widget.Toast.makeText(context,
                    "Şikayet gönderilemedi: " + e.getMessage(),
                    android.widget.Toast.LENGTH_SHORT).show());
    }

    // ============================================================
    // KULLANICI ENGELLEME
    // — Engel "blocks" collection'ına yazılır.
    // — Anonim gönderilerde yazar engellenemez; UI buna göre uyarır.
    // ============================================================
    private void confirmBlockUser(PostModel post) {
        // Anonymous posts are refused before the uploader id is read.
        if (post.isAnonymous()) {
            android.widget.Toast.makeText(context,
                "Anonim gönderiler engellenemez. İçeriği şikayet edebilirsin.",
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        String targetId = post.getUploaderId();
        String targetName = post.getUploaderName();
        // Without a target id or a signed-in user the dialog is not shown and no message appears.
        if (targetId == null || targetId.isEmpty() || currentUserId == null) return;

        new AlertDialog.Builder(context)
            .setTitle(targetName + " engellensin mi?")
            .setMessage("Bu kişinin gönderilerini artık görmeyeceksin. İstediğin zaman ayarlardan engeli kaldırabilirsin.")
            .setPositiveButton("Engelle", (d, w) -> blockUser(targetId, targetName))
            .setNegativeButton("Vazgeç", null)
            .show();
    }

    /**
     * The document id joins blocker and blocked ids, so blocking the same person twice rewrites
     * one document; the feed is pruned only after the write succeeds.
     */
    private void blockUser(String targetId, String targetName) {
        Map<String, Object> block = new HashMap<>();
        block.put("blocker_id", currentUserId);
        block.put("blocked_id", targetId);
        block.put("blocked_name", targetName != null ? targetName : "");
        block.put("created_at", FieldValue.serverTimestamp());

        String docId = currentUserId + "_" + targetId;
        db.collection("blocks").document(docId).set(block)
            .addOnSuccessListener(v -> {
                android.widget.Toast.makeText(context,
                    targetName + " engellendi.",
                    android.widget.Toast.LENGTH_SHORT).show();
                // Aktif feed'den engellenen kullanıcının kalan
                // gönderilerini hemen kaldır.
                removePostsByUploader(targetId);
                // The home feed's next pages leave them out too.
                if (context instanceof MainActivity) ((MainActivity) context).blockedIds.add(targetId);
            })
            .addOnFailureListener(e ->
                android.widget.Toast.makeText(context,
                    "Engellenemedi: " + e.getMessage(),
                    android.widget.Toast.LENGTH_SHORT).show());
    }

    /** Belirli bir yazarın mevcut liste içindeki kartlarını kaldırır. */
    private void removePostsByUploader(String uploaderId) {
        // Walks from the end so removing index i does not shift the indices still to visit, and
        // each removal gets its own notify. Example: matches at 1 and 3 in a 5-item list remove 3
        // first, then 1.
        for (int i = posts.size() - 1; i >= 0; i--) {
            PostModel p = posts.get(i);
            if (p.getUploaderId() != null && p.getUploaderId().equals(uploaderId)) {
                posts.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    // ============================================================
    // TOPLULUK MODERASYONU
    // Kullanıcılar başkalarının gönderilerine kaldırma veya koruma oyu
    // verebilir; oylar "moderation_votes" collection'ına yazılır.
    // ============================================================
    private void showReportDialog(PostModel post) {
        // Kullanıcı kendi gönderisine oy veremez
        if (post.getUploaderId() != null && post.getUploaderId().equals(currentUserId)) {
            android.widget.Toast.makeText(context,
                "Kendi gönderine oy veremezsin.",
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // The self-vote check runs first; with no signed-in user the uploader id cannot equal a
        // null uid, so control reaches this line and returns.
        if (currentUserId == null) return;

        String[] reasons = {
            "Spam",
            "Çıplaklık veya Cinsellik",
            "Nefret Söylemi",
            "Zorbalık",
            "Yanlış Bilgi",
            "Diğer"
        };

        // There is no cancel button; the dialog closes by tapping outside or pressing back, which
        // casts no vote.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle("Kaldırılması için oy ver")
            .setItems(reasons, (d, which) -> {
                String reason = reasons[which];
                // Remove votes carry the chosen reason; keep votes pass null, so their documents
                // have no reason field.
                castModerationVote(post, "remove", reason,
                    "Oyun alındı. Ancak topluluğun geneli korunmasını isterse gönderi kalır.");
            })
            .create();

        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    // Koruma oyu, haksız kaldırma oylarını dengelemek içindir.
    private void castKeepVote(PostModel post) {
        if (post.getUploaderId() != null && post.getUploaderId().equals(currentUserId)) {
            android.widget.Toast.makeText(context,
                "Kendi gönderine oy veremezsin.",
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId == null) return;

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle("Korunması için oy ver")
            .setMessage("Bu gönderinin toplulukta kalması gerektiğini düşünüyorsan koruma oyu verebilirsin. Koruma oyları, haksız kaldırma girişimlerini dengeler.")
            .setPositiveButton("Koruma oyu ver", (d, w) ->
                castModerationVote(post, "keep", null, "Koruma oyun alındı."))
            .setNegativeButton("Vazgeç", null)
            .create();

        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    /**
     * Both vote kinds share the id postId_voterId, so a user's later vote on a post replaces the
     * earlier one: a keep vote after a remove vote leaves only the keep vote. Only success shows a
     * message.
     */
    private void castModerationVote(PostModel post, String voteType, String reason, String successMsg) {
        Map<String, Object> vote = new HashMap<>();
        vote.put("post_id", post.getId());
        vote.put("voter_id", currentUserId);
        vote.put("vote", voteType);
        if (reason != null) vote.put("reason", reason);
        vote.put("timestamp", FieldValue.serverTimestamp());

        String voteId = post.getId() + "_" + currentUserId;
        db.collection("moderation_votes").document(voteId).set(vote)
            .addOnSuccessListener(aVoid -> {
                android.widget.Toast.makeText(context, successMsg,
                    android.widget.Toast.LENGTH_LONG).show();
            });
    }

    // ----------------- Comments Dialog -----------------
    private void showCommentsDialog(PostModel post, ViewHolder holder) {
        // Builds a new sheet, list and adapter each time it opens; comments are read once with
        // get, so comments added elsewhere while it is open appear only after reopening.
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_comments, null);
        FontHelper.applyFont(view);

        // parseColor throws IllegalArgumentException if the stored theme color is not a valid
        // color string.
        int themeColor = Color.parseColor(session.getAppThemeColor());
        ThemeHelper.applyToView(view, themeColor);

        dialog.setContentView(view);

        RecyclerView rvComments = view.findViewById(R.id.rvComments);
        EditText etComment = view.findViewById(R.id.etComment);
        ImageButton btnSendComment = view.findViewById(R.id.btnSendComment);
        View layoutReplyPreview = view.findViewById(R.id.layoutReplyPreview);
        TextView tvReplyToText = view.findViewById(R.id.tvReplyToText);
        ImageButton btnCancelReply = view.findViewById(R.id.btnCancelReply);

        List<CommentModel> commentList = new ArrayList<>();
        CommentAdapter commentAdapter = new CommentAdapter(commentList, post.getId());

        rvComments.setLayoutManager(new LinearLayoutManager(context));
        rvComments.setAdapter(commentAdapter);

        // Reply State
        final String[] replyingToId = {null};
        // One-element arrays let the lambdas change the reply target, since captured locals must
        // be effectively final; all three are null while writing a top-level comment.
        final String[] replyingToName = {null};
        final String[] replyingToText = {null};

        // Stores the tapped comment's id, name and text as the reply target; the next send
        // attaches them to the new comment.
        commentAdapter.setOnReplyClickListener(comment -> {
            replyingToId[0] = comment.getId();
            replyingToName[0] = comment.getUserName();
            replyingToText[0] = comment.getCommentText();

            tvReplyToText.setText("Yanıtlanan: @" + comment.getUserName());
            layoutReplyPreview.setVisibility(View.VISIBLE);
            etComment.requestFocus();

            // Klavyeyi aç
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is requested first so the keyboard opens for the comment field rather than
            // some other view.
            if (imm != null) imm.showSoftInput(etComment, InputMethodManager.SHOW_FORCED);
        });

        btnCancelReply.setOnClickListener(v -> {
            replyingToId[0] = null;
            replyingToName[0] = null;
            replyingToText[0] = null;
            layoutReplyPreview.setVisibility(View.GONE);
        });

        // Yorumları Yükle
        db.collection("posts").document(post.getId()).collection("comments")
                .orderBy("timestamp", com.google.firebase.firestore.Query.Direction.ASCENDING)
                .get().addOnSuccessListener(queryDocumentSnapshots -> {
                    // Comments are read in ascending timestamp order, and documents that fail to
                    // map to CommentModel are skipped; each kept one gets its document id set.
                    List<CommentModel> all = new ArrayList<>();
                    for (com.google.firebase.firestore.DocumentSnapshot doc : queryDocumentSnapshots) {
                        CommentModel cm = doc.toObject(CommentModel.class);
                        if (cm != null) {
                            cm.setId(doc.getId());
                            all.add(cm);
                        }
                    }

                    // The list is rebuilt in thread order: each root comment followed depth-first
                    // by its replies. Example: roots A and B, A1 replying to A and A1a replying to
                    // A1 give A, A1, A1a, B.
                    commentList.clear();
                    // Thread hiyerarşisini oluştur
                    // 1. Önce ana yorumları al
                    List<CommentModel> rootComments = new ArrayList<>();
                    for (CommentModel m : all) {
                        if (m.getReplyToId() == null || m.getReplyToId().isEmpty()) {
                            rootComments.add(m);
                        }
                    }

                    // 2. Her ana yorumun yanıtlarını özyinelemeli olarak altına ekle
                    // Burada listeyi düzleştirerek thread başına ekliyoruz
                    for (CommentModel root : rootComments) {
                        commentList.add(root);
                        addRepliesToList(root.getId(), all, commentList);
                    }

                    // A full refresh is used because the whole list was rebuilt.
                    commentAdapter.notifyDataSetChanged();
                });

        // Yeni Yorum Gönder — anonim seçeneğiyle.
        CheckBox cbAnonymousComment = view.findViewById(R.id.cbAnonymousComment);

        btnSendComment.setOnClickListener(v -> {
            String text = etComment.getText().toString().trim();
            // Empty or whitespace-only text is ignored and nothing is written.
            if (text.isEmpty()) return;

            boolean anonComment = cbAnonymousComment != null && cbAnonymousComment.isChecked();

            // Anonim yorumda isim "Anonim", kullanıcı kimliği ve avatar yorumda yok
            String userName = anonComment ? "Anonim" : session.getUsername();
            // For anonymous comments the user id and avatar are empty strings, not null.
            String userId = anonComment ? "" : currentUserId;
            String userAvatar = anonComment ? "" : session.getAvatar();

            // ID'yi baştan oluştur
            com.google.firebase.firestore.DocumentReference commentRef =
                    db.collection("posts").document(post.getId()).collection("comments").document();

            // The document id is created locally before writing, so the stored comment and the
            // local row share it and the row can be inserted without reloading.
            CommentModel newComment = new CommentModel(commentRef.getId(), userId, userName, userAvatar, text, Timestamp.now(), replyingToId[0], replyingToName[0], replyingToText[0]);
            newComment.setAnonymous(anonComment);
            if (anonComment) newComment.setMine(true);

            // Everything below runs only if the write succeeds; on failure the typed text, reply
            // target and checkbox stay as they were.
            commentRef.set(newComment).addOnSuccessListener(aVoid -> {
                // Anonim yorumun gerçek yazarı ayrı bir "anon_authors"
                // belgesine yazılır; yorumun kendisinde UID bulunmaz.
                if (anonComment && currentUserId != null) {
                    Map<String, Object> author = new HashMap<>();
                    author.put("author_id", currentUserId);
                    author.put("type", "comment");
                    author.put("post_id", post.getId());
                    author.put("comment_id", commentRef.getId());
                    author.put("created_at", FieldValue.serverTimestamp());
                    // The author document id joins post and comment ids, e.g. comment_P1_C9, so
                    // each anonymous comment has exactly one author record; it is written only
                    // after the comment itself is stored.
                    db.collection("anon_authors")
                            .document("comment_" + post.getId() + "_" + commentRef.getId())
                            .set(author);
                }

                etComment.setText("");
                if (cbAnonymousComment != null) cbAnonymousComment.setChecked(false);

                // Sıralı ekleme: Yerel olarak da düzgün sıraya ekle
                // Eğer reply ise ebeveyninin altına, değilse en sona
                int insertIndex = commentList.size();
                // Worked example: the list is [A, A1, A1a, A2, B] and the user replies to A. A is
                // at 0, and A1, A1a and A2 descend from A, so the last match is index 3 and the
                // reply goes in at 4, before B. A comment that is not a reply is appended at the
                // end.
                if (newComment.getReplyToId() != null) {
                    // Ebeveynin veya onun altındaki son yanıtın hemen altına
                    Set<String> thread = new HashSet<>(java.util.Collections.singleton(newComment.getReplyToId()));
                    for (int i = 0; i < commentList.size(); i++) {
                        if (thread.contains(commentList.get(i).getId()) ||
                                (commentList.get(i).getReplyToId() != null && thread.contains(commentList.get(i).getReplyToId()))) {
                            thread.add(commentList.get(i).getId());
                            insertIndex = i + 1;
                        }
                    }
                }

                // The row is inserted and scrolled to, so the new comment is visible even when it
                // lands in the middle of a thread.
                commentList.add(insertIndex, newComment);
                commentAdapter.notifyItemInserted(insertIndex);
                rvComments.scrollToPosition(insertIndex);

                // Reset reply state
                replyingToId[0] = null;
                replyingToName[0] = null;
                replyingToText[0] = null;
                layoutReplyPreview.setVisibility(View.GONE);

                // Yorum da bir etkileşimdir, loglayalım
                logReaction(post, "comment");

                // Only the local model and this card's label are updated; no comment counter on
                // the post document is written here.
                post.setComments(post.getComments() + 1);
                holder.tvViewComments.setVisibility(View.VISIBLE);
                holder.tvViewComments.setText(post.getComments() + " yorumun tümünü gör");
            });
        });

        dialog.show();
    }

    /**
     * Depth-first: each reply is added and then its own replies, so nested answers stay under
     * their parent. The contains check keeps a comment from being added twice, which also stops a
     * cycle of replies from recursing forever.
     */
    private void addRepliesToList(String parentId, List<CommentModel> all, List<CommentModel> result) {
        for (CommentModel candidate : all) {
            if (parentId.equals(candidate.getReplyToId()) && !result.contains(candidate)) {
                result.add(candidate);
                addRepliesToList(candidate.getId(), all, result);
            }
        }
    }

    // ----------------- ViewHolder -----------------
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder; those that may be absent are null-checked before
         * use. webSpotify and webCode start null and are filled by getSpotifyWeb and getCodeWeb.
         */
        ImageView imgAvatar, imgPost, btnComment, btnShare, btnMenu, btnFullScreen, btnVolume;
        TextView tvUploaderName, tvLikes, tvDescription, tvViewComments, tvTime;
        ImageButton btnUpvote, btnDownvote;
        com.google.android.exoplayer2.ui.StyledPlayerView videoPost;
        ProgressBar progressMedia;
        View layoutRemovedOverlay;
        TextView tvRemovedReason, tvRemovedInfo, btnAppeal, tvAppealStatus;
        // Başlık ve topluluk rozeti
        TextView tvTitle;
        TextView tvCommunityBadge;
        android.view.View layoutCommunityBadge;
        android.widget.ImageView imgCommunityBadgeIcon;
        TextView tvCommunityBadgeLetter;
        // Metin kesme / medya
        TextView tvReadMore;
        View mediaContainer;
        // Spotify parçası/albümü widget'ı
        android.view.View spotifyHolder;
        android.webkit.WebView webSpotify;
        // Çalıştırılabilir kod projesi önizlemesi
        android.view.View codeContainer, codeCover, btnRunCode, btnCodeFullscreen;
        android.webkit.WebView webCode;

        /**
         * Each lookup runs once per created holder, so binding never calls findViewById except for
         * the two lazily inflated WebViews.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            imgPost = itemView.findViewById(R.id.imgPost);
            videoPost = itemView.findViewById(R.id.videoPost);
            btnFullScreen = itemView.findViewById(R.id.btnFullScreen);
            btnVolume = itemView.findViewById(R.id.btnVolume);
            mediaContainer = itemView.findViewById(R.id.mediaContainer);
            btnUpvote = itemView.findViewById(R.id.btnUpvote);
            btnDownvote = itemView.findViewById(R.id.btnDownvote);
            btnComment = itemView.findViewById(R.id.btnComment);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnMenu = itemView.findViewById(R.id.btnMenu);
            tvUploaderName = itemView.findViewById(R.id.tvUploaderName);
            tvLikes = itemView.findViewById(R.id.tvLikes);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvViewComments = itemView.findViewById(R.id.tvViewComments);
            tvTime = itemView.findViewById(R.id.tvTime);
            progressMedia = itemView.findViewById(R.id.progressMedia);
            layoutRemovedOverlay = itemView.findViewById(R.id.layoutRemovedOverlay);
            tvRemovedReason = itemView.findViewById(R.id.tvRemovedReason);
            tvRemovedInfo = itemView.findViewById(R.id.tvRemovedInfo);
            btnAppeal = itemView.findViewById(R.id.btnAppeal);
            tvAppealStatus = itemView.findViewById(R.id.tvAppealStatus);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvCommunityBadge = itemView.findViewById(R.id.tvCommunityBadge);
            layoutCommunityBadge = itemView.findViewById(R.id.layoutCommunityBadge);
            imgCommunityBadgeIcon = itemView.findViewById(R.id.imgCommunityBadgeIcon);
            tvCommunityBadgeLetter = itemView.findViewById(R.id.tvCommunityBadgeLetter);

            // Topluluk rozetindeki ikonu dairesel kes.
            if (imgCommunityBadgeIcon != null) {
                // The oval follows the view's current width and height each time the outline is
                // computed, and clipToOutline cuts the drawn image to it.
                imgCommunityBadgeIcon.setOutlineProvider(
                    new android.view.ViewOutlineProvider() {
                        @Override
                        public void getOutline(android.view.View view,
                                               android.graphics.Outline outline) {
                            outline.setOval(0, 0, view.getWidth(), view.getHeight());
                        }
                    });
                imgCommunityBadgeIcon.setClipToOutline(true);
            }
            tvReadMore = itemView.findViewById(R.id.tvReadMore);
            spotifyHolder = itemView.findViewById(R.id.spotifyHolder);
            codeContainer = itemView.findViewById(R.id.codeContainer);
            codeCover = itemView.findViewById(R.id.codeCover);
            btnRunCode = itemView.findViewById(R.id.btnRunCode);
            btnCodeFullscreen = itemView.findViewById(R.id.btnCodeFullscreen);
        }
    }
}
