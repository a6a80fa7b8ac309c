/*
 * Runs a one-to-one chat screen backed by Firestore and Firebase Storage. A snapshot listener on
 * the messages collection, filtered by chat ID, feeds the in-memory messages list, and
 * MessageAdapter draws that list as sent or received bubbles. Text, photo and voice messages are
 * first added to the list as pending rows under a pre-generated document ID and then written;
 * photos and audio are written after upload. The listener's echo then replaces the same row by
 * doc_id. A shared conversation document holds the summary, the per-user unread counters and the
 * typing flags, a users document drives the online status line, and the static activeChatUserId,
 * set in onResume and cleared in onPause, gates the per-message seen writes.
 */
package com.evlevan.len;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";
    /**
     * Receiver ID of the chat now in the foreground, or null. It is set in onResume, cleared in
     * onPause, and compared with receiverId before a single message is marked seen, so messages
     * that arrive while the screen is paused stay unseen.
     */
    public static String activeChatUserId = null;
    private RecyclerView rvMessages;
    private EditText etMessage;
    private ImageButton btnSend, btnCamera, btnAttach, btnVoice;
    private TextView tvTitle, tvStatus, tvTypingBottom;
    private ImageView imgChatProfile;

    private FirebaseFirestore db;
    private FirebaseStorage storage;
    private SessionManager session;

    private String receiverId, receiverName;
    private ListenerRegistration messageListener, receiverStatusListener, typingListener;
    private MessageAdapter adapter;
    /**
     * Backing list for MessageAdapter, in arrival order. Each entry is a Firestore document's data
     * plus doc_id and is_pending, and doc_id is the key that addMessageToEnd and removeMessage
     * search by.
     */
    private List<Map<String, Object>> messages = new ArrayList<>();

    // Reply & Typing
    private View replyLayout;
    private TextView tvReplyNamePreview, tvReplyContentPreview;
    private ImageView imgReplyPreview;
    /**
     * Target of the pending reply. startReply sets these, attachReplyData reads them when a
     * message is built, and cancelReply resets them to null; a non-null replyingToId is what marks
     * a reply as pending.
     */
    private String replyingToId = null, replyingToName = null, replyingToContent = null, replyingToImage = null;

    /**
     * True from the first keystroke until typingRunnable fires 3 seconds after the last one, so a
     * burst of keystrokes makes a single typing=true write.
     */
    private boolean isTyping = false;
    private Handler typingHandler = new Handler();
    private Runnable typingRunnable;
    private boolean isReceiverTyping = false;
    /**
     * Last status text and color computed from the receiver's user document, kept so the typing
     * listener can restore them when the receiver's typing flag clears.
     */
    private String baseStatus = "";
    private int baseStatusColor = android.graphics.Color.parseColor("#B3FFFFFF");

    // Media & Recording
    private static final int CAPTURE_IMAGE_REQUEST = 102;
    /**
     * Path of the current voice recording. stopRecording nulls it when a take is discarded, and a
     * later uploadAudio call then returns without uploading.
     */
    private String audioFileName = null;
    private String capturedPhotoPath = null;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private View recordingPanel;
    private TextView tvRecordStatus, tvWaveformAnim;
    private ImageButton btnDeleteRecord, btnSendRecord;
    private long recordStartTime = 0;
    private Handler recordHandler = new Handler();
    private Runnable recordRunnable;
    /**
     * isRecording guards stopRecording and the timer loop; isAudioPrepared tells playAudio whether
     * the current player can be paused or resumed yet.
     */
    private boolean isRecording = false;
    private boolean isAudioPrepared = false;

    private static final int PAGE_SIZE = 30;
    private static final int PICK_IMAGE_REQUEST = 101;
    private LinearLayoutManager layoutManager;
    private boolean isLoadingMore = false;
    private boolean hasMoreMessages = true;
    private com.google.firebase.firestore.DocumentSnapshot oldestDoc = null;
    /**
     * URL and play button of the clip loaded into player. A tap on the same URL toggles pause, and
     * a tap on another URL resets this button's icon and replaces the player.
     */
    private String currentlyPlayingUrl = null;
    private ImageButton currentlyPlayingBtn = null;
    private Handler audioHandler = new Handler();
    private Runnable audioUpdateRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        session = new SessionManager(this);
        FontHelper.applyFont(findViewById(android.R.id.content));
        
        // Kısa bir gecikmeyle yeniden uygula
        new android.os.Handler().postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);
        
        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.firebasestorage.app");
        receiverId = getIntent().getStringExtra("receiver_id");
        receiverName = getIntent().getStringExtra("receiver_name");

        // ChatMessagingService gets this receiver's ID here, and again on every resume through
        // clearSystemNotifications.
        if (receiverId != null) {
            ChatMessagingService.clearChatThread(this, receiverId);
        }

        // Order matters here. initViews assigns the buttons that applyChatCustomizations tints,
        // and setupRecyclerView creates the adapter and layoutManager that the listener started by
        // loadInitialMessages notifies and scrolls.
        initViews();
        applyChatCustomizations();
        setupRecyclerView();
        loadInitialMessages();
        listenReceiverStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before markAllAsSeen runs and before the listener can deliver rows, so
        // checkAndMarkSeen and the adapter treat this chat as on screen.
        activeChatUserId = receiverId;
        ChatMessagingService.setActiveChat(receiverId);
        markAllAsSeen();
        clearSystemNotifications();

        // The listener started in onCreate stays attached across pause and resume, so this creates
        // one only when none exists.
        if (messageListener == null) {
            startRealtimeListener();
        }

        // Registered again on every resume; listenTypingStatus removes the previous registration
        // first, so only one stays attached.
        listenTypingStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification's tap reaches this screen when it is on top (SINGLE_TOP | CLEAR_TOP); for
        // another user's chat, that chat opens in its place.
        String other = intent.getStringExtra("receiver_id");
        if (other != null && !other.equals(receiverId)) {
            // Clearing the flags makes the copy start a new instance instead of being handed back
            // to this one through onNewIntent.
            startActivity(new Intent(intent).setFlags(0));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the active chat stops per-message seen writes while the screen is paused. The
        // typing flag is written false so the other side stops showing the typing indicator.
        activeChatUserId = null;
        ChatMessagingService.clearActiveChat();
        updateTypingStatus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are detached, the player is released and pending runnables are dropped, so
        // their callbacks stop reaching this activity after it is destroyed.
        if (messageListener != null)
            messageListener.remove();
        if (receiverStatusListener != null)
            receiverStatusListener.remove();
        if (typingListener != null)
            typingListener.remove();
        if (player != null) {
            player.release();
            player = null;
        }
        audioHandler.removeCallbacksAndMessages(null);
        recordHandler.removeCallbacksAndMessages(null);
        typingHandler.removeCallbacksAndMessages(null);
    }

    private void initViews() {
        rvMessages = findViewById(R.id.rvMessages);
        etMessage = findViewById(R.id.etMessage);
        btnSend = findViewById(R.id.btnSend);
        btnCamera = findViewById(R.id.btnCamera);
        btnAttach = findViewById(R.id.btnAttach);
        btnVoice = findViewById(R.id.btnVoice);
        tvTitle = findViewById(R.id.tvTitle);
        tvStatus = findViewById(R.id.tvStatus);
        tvTypingBottom = findViewById(R.id.tvTypingBottom);
        imgChatProfile = findViewById(R.id.imgChatProfile);
        replyLayout = findViewById(R.id.replyLayout);
        tvReplyNamePreview = findViewById(R.id.tvReplyNamePreview);
        tvReplyContentPreview = findViewById(R.id.tvReplyContentPreview);
        imgReplyPreview = findViewById(R.id.imgReplyPreview);
        recordingPanel = findViewById(R.id.recordingPanel);
        tvRecordStatus = findViewById(R.id.tvRecordStatus);
        tvWaveformAnim = findViewById(R.id.tvWaveformAnim);
        btnDeleteRecord = findViewById(R.id.btnDeleteRecord);
        btnSendRecord = findViewById(R.id.btnSendRecord);

        tvTitle.setText(receiverName);
        String initialAvatar = getIntent().getStringExtra("receiver_avatar");
        if (initialAvatar != null && !initialAvatar.isEmpty()) {
            ImageLoader.load(initialAvatar, imgChatProfile);
        }

        View.OnClickListener openProfileListener = v -> {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("target_uid", receiverId);
            intent.putExtra("uploader_name", receiverName);
            startActivity(intent);
        };

        tvTitle.setOnClickListener(openProfileListener);
        imgChatProfile.setOnClickListener(openProfileListener);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSend.setOnClickListener(v -> sendMessage());
        findViewById(R.id.btnCancelReply).setOnClickListener(v -> cancelReply());
        btnCamera.setOnClickListener(v -> openCamera());
        btnAttach.setOnClickListener(v -> openGallery());
        // The voice button toggles recording. Stopping through it keeps the file at audioFileName
        // but uploads nothing; only btnSendRecord stops and uploads, and btnDeleteRecord stops and
        // deletes the file.
        btnVoice.setOnClickListener(v -> {
            if (isRecording)
                stopRecording(true);
            else
                startRecording();
        });

        btnDeleteRecord.setOnClickListener(v -> stopRecording(false));
        // stopRecording has to finalize the file before uploadAudio reads it. If stop fails,
        // stopRecording deletes the file and nulls audioFileName, so uploadAudio returns at its
        // null check.
        btnSendRecord.setOnClickListener(v -> {
            stopRecording(true);
            uploadAudio(audioFileName);
        });

        setupTypingIndicator();
    }

    private void setupTypingIndicator() {
        // Debounce: every text change posts this runnable again 3000 ms ahead, so it runs only
        // after 3 seconds without typing and then writes typing=false once.
        typingRunnable = () -> {
            isTyping = false;
            updateTypingStatus(false);
        };
        etMessage.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "hi" fires two changes. The first one writes typing=true, both reschedule
                // the false write, and that write lands 3 seconds after the "i".
                if (!isTyping) {
                    isTyping = true;
                    updateTypingStatus(true);
                }
                typingHandler.removeCallbacks(typingRunnable);
                typingHandler.postDelayed(typingRunnable, 3000);
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
            }
        });
    }

    /**
     * Writes typing_<myId> into the shared conversation document as a merge, which keeps its other
     * fields: the summary, the unread counters and the other user's flag. The write is skipped
     * when there is no user or no valid chat ID.
     */
    private void updateTypingStatus(boolean typing) {
        String chatId = getChatId();
        String myId = session.getUserId();
        if (myId == null || "error_chat_id".equals(chatId))
            return;

        android.util.Log.d(TAG, "updateTypingStatus: " + typing + " for " + myId);

        Map<String, Object> data = new HashMap<>();
        data.put("typing_" + myId, typing);
        db.collection("conversations").document(chatId)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(aVoid -> android.util.Log.d(TAG, "Typing status updated successfully"))
                .addOnFailureListener(e -> android.util.Log.e(TAG, "updateTypingStatus failed", e));
    }

    private void setupRecyclerView() {
        adapter = new MessageAdapter();
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the list anchored at the newest message when it first fills.
        layoutManager.setStackFromEnd(true);
        rvMessages.setLayoutManager(layoutManager);
        rvMessages.setAdapter(adapter);
        rvMessages.setItemViewCacheSize(PAGE_SIZE);

        TextView btnScrollDown = findViewById(R.id.btnScrollDown);
        if (btnScrollDown != null) {
            btnScrollDown.setOnClickListener(v -> {
                if (!messages.isEmpty()) {
                    rvMessages.smoothScrollToPosition(messages.size() - 1);
                    btnScrollDown.setVisibility(View.GONE);
                }
            });
        }

        // Scrolling upward (dy < 0) while the fourth row or an earlier one is visible calls
        // loadMoreMessages, unless a load is running or hasMoreMessages is false.
        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < 0 && !isLoadingMore && hasMoreMessages) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisible <= 3)
                        loadMoreMessages();
                }
                if (btnScrollDown != null) {
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    int total = messages.size();
                    // The scroll-down button shows once the last visible row is more than 8 rows
                    // from the end. With 50 messages, total - 8 is 42, so the button appears when
                    // row 41 or an earlier row is the last one visible.
                    btnScrollDown.setVisibility(lastVisible < total - 8 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void loadInitialMessages() {
        // Listener doğrudan başlatılıyor – ekstra Firestore okuması yok
        startRealtimeListener();
    }

    /**
     * Listens to all messages of this chat ordered by created_at. Metadata changes are included so
     * a row's is_pending flips when the server confirms a local write. Any earlier registration is
     * removed first, so deliveries are not doubled.
     */
    private void startRealtimeListener() {
        if (messageListener != null)
            messageListener.remove();
        String chatId = getChatId();
        android.util.Log.d(TAG, "Listener başlatılıyor, chatId=" + chatId);

        Query q = db.collection("messages")
                .whereEqualTo("chat_id", chatId)
                .orderBy("created_at", Query.Direction.ASCENDING);
        messageListener = q
                .addSnapshotListener(MetadataChanges.INCLUDE, (value, error) -> {
                    if (error != null) {
                        android.util.Log.e(TAG, "LISTENER HATASI: " + error.getMessage(), error);
                        android.widget.Toast.makeText(this, "Bağlantı hatası: " + error.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (value == null) { 
                        android.util.Log.w(TAG, "Listener: snapshot null geldi"); 
                        return; 
                    }
                    
                    android.util.Log.d(TAG, "Listener: " + value.getDocumentChanges().size() + " değişiklik geldi, toplam doc: " + value.size());
                    
                    // Taken before the changes are applied. It is true when the list was empty
                    // before this snapshot, and markAllAsSeen then runs if the snapshot holds any
                    // documents.
                    boolean wasInitialBatch = messages.isEmpty();
                    for (com.google.firebase.firestore.DocumentChange dc : value.getDocumentChanges()) {
                        Map<String, Object> msg = new HashMap<>(dc.getDocument().getData());
                        msg.put("doc_id", dc.getDocument().getId());
                        // hasPendingWrites is true while the document holds a local write the
                        // server has not yet acknowledged; the adapter shows a single gray tick
                        // for such rows.
                        msg.put("is_pending", dc.getDocument().getMetadata().hasPendingWrites());

                        switch (dc.getType()) {
                            case ADDED:
                                android.util.Log.d(TAG, "ADDED: " + dc.getDocument().getId());
                                addMessageToEnd(msg);
                                break;
                            // Edits, reactions, seen flags and the change from pending to
                            // confirmed arrive as MODIFIED. addMessageToEnd replaces the row with
                            // the same doc_id in place.
                            case MODIFIED:
                                android.util.Log.d(TAG, "MODIFIED: " + dc.getDocument().getId());
                                addMessageToEnd(msg);
                                break;
                            case REMOVED:
                                android.util.Log.d(TAG, "REMOVED: " + dc.getDocument().getId());
                                removeMessage((String) msg.get("doc_id"));
                                break;
                        }
                    }
                    
                    // İlk yüklemede listener ilk kez message alınca seen yollayalım
                    if (wasInitialBatch && !value.getDocuments().isEmpty()) {
                        markAllAsSeen();
                    }
                });
    }

    private void loadMoreMessages() {
    }

    /**
     * Inserts or replaces a row by doc_id. A match is replaced in place, which is how the
     * listener's copy of an optimistic row, or a later edit, lands without a duplicate. Otherwise
     * the row is appended at the end, not sorted by created_at. In both cases checkAndMarkSeen may
     * write is_seen for incoming messages. The search is a linear scan over messages.
     */
    private void addMessageToEnd(Map<String, Object> msg) {
        String docId = (String) msg.get("doc_id");
        if (docId == null)
            return;

        // Duplication check
        for (int i = 0; i < messages.size(); i++) {
            if (docId.equals(messages.get(i).get("doc_id"))) {
                messages.set(i, msg);
                final int pos = i;
                // runOnUiThread runs the notification immediately when the caller is already on
                // the main thread and posts it otherwise.
                runOnUiThread(() -> adapter.notifyItemChanged(pos));
                checkAndMarkSeen(msg);
                return;
            }
        }

        messages.add(msg);
        final int newPos = messages.size() - 1;
        // Own messages are recognised by sender_id. They always scroll into view, while other
        // messages scroll into view only if the user is within 3 rows of the end.
        final boolean isMineFinal = (session.getUserId() != null && session.getUserId().equals(msg.get("sender_id")));

        runOnUiThread(() -> {
            adapter.notifyItemInserted(newPos);
            // Example: with a new row at 20, a last visible row of 17 passes 17 >= 17 and scrolls,
            // while a last visible row of 16 leaves the view where it is.
            if (layoutManager.findLastVisibleItemPosition() >= newPos - 3 || isMineFinal) {
                rvMessages.scrollToPosition(newPos);
            }
        });

        checkAndMarkSeen(msg);

        String imgUrl = (String) msg.get("image_url");
        if (imgUrl != null && imgUrl.startsWith("http")) {
            ImageLoader.prefetch(imgUrl, this);
        }
    }

    /**
     * Removes the first row with this doc_id; an ID that is not in the list changes nothing. It
     * rolls back failed sends and uploads, handles REMOVED events, and sendMediaMessage depends on
     * the row being gone to skip sending.
     */
    private void removeMessage(String docId) {
        for (int i = 0; i < messages.size(); i++) {
            if (docId.equals(messages.get(i).get("doc_id"))) {
                messages.remove(i);
                adapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    // ==================== MESAJ GÖNDER ====================

    private void sendMessage() {
        String content = etMessage.getText().toString().trim();
        // A pending reply with no text still sends, as a message with empty content whose
        // conversation summary uses the media label.
        if (content.isEmpty() && replyingToId == null)
            return;

        // 1. UI'yı hemen temizle
        etMessage.setText("");
        // setText above fires the text watcher, which can write typing=true and schedule the false
        // write. These lines reset the flag, cancel that timer and write false directly.
        isTyping = false;
        typingHandler.removeCallbacks(typingRunnable);
        updateTypingStatus(false);

        String myId = session.getUserId();
        String myName = session.getUsername();
        String chatId = getChatId();

        // 2. DocumentReference önceden oluştur → ID al, ama henüz yazma
        DocumentReference msgRef = db.collection("messages").document();
        String docId = msgRef.getId();

        // 3. Base mesajı hazırla
        Map<String, Object> msg = buildBaseMessage(docId, myId, myName, chatId);
        msg.put("content", content);
        // attachReplyData has to read the reply fields before cancelReply below clears them.
        if (replyingToId != null)
            attachReplyData(msg);
        msg.put("is_pending", true); // Firestore yükleniyor: gri tek tik gösterilecek

        // 4. Optimistic UI: mesajı ekrana hemen ekle (Firestore yazması beklemiyor)
        addMessageToEnd(new HashMap<>(msg));
        // The summary and the receiver's unread counter are written alongside the message write,
        // without waiting for it.
        updateConversationSummary(chatId, content.isEmpty() ? "Medya" : content);
        cancelReply();

        // 5. Firestore'a arka planda yaz (await yok, UI bloke olmuyor)
        msgRef.set(msg)
                .addOnFailureListener(e -> {
                    // Success needs no handler because the snapshot listener updates the row. On
                    // failure the optimistic row is removed and a toast is shown.
                    android.util.Log.e(TAG, "sendMessage failed", e);
                    Toast.makeText(this, "Mesaj gönderilemedi", Toast.LENGTH_SHORT).show();
                    removeMessage(docId);
                });
    }

    /**
     * Second stage of a photo or voice send. It is called once the upload's download URL is known,
     * with the docId that uploadImage or uploadAudio reserved. The row is rebuilt with the remote
     * URL, addMessageToEnd replaces the optimistic row in place, and the document is written to
     * Firestore under that ID.
     */
    private void sendMediaMessage(String docId, String imageUrl, String audioUrl) {
        String myId = session.getUserId();
        String myName = session.getUsername();
        String chatId = getChatId();
        if (myId == null)
            return;

        DocumentReference msgRef = db.collection("messages").document(docId);
        Map<String, Object> msg = buildBaseMessage(docId, myId, myName, chatId);
        msg.put("content", "");
        if (imageUrl != null)
            msg.put("image_url", imageUrl);
        if (audioUrl != null)
            msg.put("audio_url", audioUrl);
        // The reply was closed when the upload started, so it is taken from the row that showed it.
        // A row deleted while its upload ran is not sent.
        boolean shown = false;
        for (Map<String, Object> row : messages)
            if (docId.equals(row.get("doc_id"))) {
                shown = true;
                for (String key : new String[] { "reply_id", "reply_sender", "reply_content", "reply_image" })
                    if (row.containsKey(key)) msg.put(key, row.get(key));
            }
        if (!shown)
            return;

        // Optimistic UI
        addMessageToEnd(new HashMap<>(msg));
        updateConversationSummary(chatId, imageUrl != null ? "Fotoğraf" : "Sesli Mesaj");
        cancelReply();

        msgRef.set(msg)
                .addOnFailureListener(e -> {
                    android.util.Log.e(TAG, "sendMediaMessage failed", e);
                    Toast.makeText(this, "Mesaj gönderilemedi", Toast.LENGTH_SHORT).show();
                    removeMessage(docId);
                });
    }

    /**
     * Fields shared by every outgoing message. created_at is the FieldValue.serverTimestamp()
     * value, so the local copy of a row shows the current time until the server's time arrives.
     */
    private Map<String, Object> buildBaseMessage(String docId, String myId, String myName, String chatId) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("doc_id", docId);
        msg.put("sender_id", myId);
        msg.put("sender_name", myName);
        msg.put("sender_pfp", session.getAvatar());
        msg.put("receiver_id", receiverId);
        msg.put("receiver_name", receiverName);
        msg.put("created_at", FieldValue.serverTimestamp());
        msg.put("chat_id", chatId);
        // Kendine mesaj atıyorsa zaten görülmüş say
        msg.put("is_seen", myId != null && myId.equals(receiverId));
        return msg;
    }

    /**
     * reply_content falls back to a label when the quoted message had no text. An image URL
     * selects the picture label and anything else the audio label, so a quoted voice message gets
     * its label by elimination.
     */
    private void attachReplyData(Map<String, Object> msg) {
        msg.put("reply_id", replyingToId);
        msg.put("reply_sender", replyingToName);
        String replyText = (replyingToContent != null && !replyingToContent.isEmpty())
                ? replyingToContent
                : (replyingToImage != null ? "Görsel" : "Ses Dosyası");
        msg.put("reply_content", replyText);
        if (replyingToImage != null)
            msg.put("reply_image", replyingToImage);
    }

    /**
     * Only messages addressed to the current user that are not yet seen cause a write, and only
     * while this chat is on screen; own messages and already-seen ones are skipped. Messages that
     * arrive while it is paused are marked by markAllAsSeen when it resumes.
     */
    private void checkAndMarkSeen(Map<String, Object> msg) {
        String myId = session.getUserId();
        String docId = (String) msg.get("doc_id");
        if (myId != null && myId.equals(msg.get("receiver_id")) && !Boolean.TRUE.equals(msg.get("is_seen"))
                && receiverId != null && receiverId.equals(activeChatUserId)) {
            markMessageAsSeen(docId);
        }
    }

    /**
     * Writes is_seen=true on one message document. A failed write is only logged.
     */
    private void markMessageAsSeen(String docId) {
        if (docId == null || docId.isEmpty())
            return;
        db.collection("messages").document(docId).update("is_seen", true)
                .addOnFailureListener(e -> android.util.Log.e(TAG, "markMessageAsSeen failed: " + docId, e));
    }

    /**
     * Catch-up for a resume and for the first listener delivery. It resets this user's unread
     * counter on the conversation, then queries every unseen message in the chat addressed to this
     * user and flips them all in one write batch. Unlike checkAndMarkSeen, it does not check
     * activeChatUserId.
     */
    private void markAllAsSeen() {
        String chatId = getChatId();
        String myId = session.getUserId();
        if (myId == null || "error_chat_id".equals(chatId))
            return;

        // Okunmamış sayacını sıfırla
        db.collection("conversations").document(chatId).update("unread_" + myId, 0);

        // Batch ile toplu okundu işareti
        db.collection("messages")
                .whereEqualTo("chat_id", chatId)
                .whereEqualTo("receiver_id", myId)
                .whereEqualTo("is_seen", false)
                .get().addOnSuccessListener(snap -> {
                    if (snap == null || snap.isEmpty())
                        return;
                    com.google.firebase.firestore.WriteBatch batch = db.batch();
                    for (com.google.firebase.firestore.DocumentSnapshot doc : snap) {
                        batch.update(doc.getReference(), "is_seen", true);
                    }
                    batch.commit().addOnFailureListener(e -> 
                        android.util.Log.e(TAG, "markAllAsSeen batch failed", e));
                })
                .addOnFailureListener(e -> android.util.Log.e(TAG, "markAllAsSeen query failed", e));
    }

    /**
     * Merge-writes the summary under the same ordered pair that getChatId uses, then increments
     * the receiver's unread counter in a separate atomic update. u1_name belongs to the smaller
     * ID. Example: with my ID "b" and the receiver's "a", participants is [a, b], so u1_name is
     * the receiver's name and u2_name is mine.
     */
    private void updateConversationSummary(String chatId, String lastMsg) {
        String myId = session.getUserId();
        String myName = session.getUsername();
        List<String> participants = new ArrayList<>();
        participants.add(myId);
        participants.add(receiverId);
        Collections.sort(participants);
        Map<String, Object> conv = new HashMap<>();
        conv.put("participants", participants);
        conv.put("last_message", lastMsg);
        conv.put("last_time", FieldValue.serverTimestamp());
        if (participants.get(0).equals(myId)) {
            conv.put("u1_name", myName);
            conv.put("u2_name", receiverName);
        } else {
            conv.put("u1_name", receiverName);
            conv.put("u2_name", myName);
        }
        db.collection("conversations").document(chatId).set(conv, SetOptions.merge());
        // Alıcının okunmamış sayacını artır
        db.collection("conversations").document(chatId).update("unread_" + receiverId, FieldValue.increment(1));
    }

    // ==================== ANDROİD APIs ====================

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    /**
     * The permission request reuses CAPTURE_IMAGE_REQUEST as its request code, and
     * onRequestPermissionsResult calls openCamera again once the permission is granted.
     */
    private void openCamera() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.CAMERA }, CAPTURE_IMAGE_REQUEST);
            return;
        }

        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles the capture intent.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "Kamera uygulaması bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String timeStamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
                    .format(new java.util.Date());
            File storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            // The photo goes to a uniquely named temp file in the app's external pictures
            // directory. Its path is kept in capturedPhotoPath because onActivityResult reads the
            // photo from that path, not from the returned intent.
            File photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
            this.capturedPhotoPath = photoFile.getAbsolutePath();

            // The camera app writes through this content URI; the authority string has to match
            // the app's FileProvider declaration.
            Uri photoURI = androidx.core.content.FileProvider.getUriForFile(this,
                    "com.evlevan.len.provider", photoFile);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
        } catch (java.io.IOException ex) {
            android.util.Log.e(TAG, "Error creating photo file", ex);
            Toast.makeText(this, "Dosya oluşturulamadı", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code routes back to the action that asked for the permission:
        // CAPTURE_IMAGE_REQUEST goes to openCamera, and 200, the code startRecording passes, goes
        // to startRecording. A denied recording request is dropped without a message.
        if (requestCode == CAPTURE_IMAGE_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                openCamera(); // İzin verildi, kamerayı aç
            } else {
                Toast.makeText(this, "Kamera izni reddedildi. Fotoğraf çekmek için izin vermelisiniz.",
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startRecording();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
            uploadImage(data.getData());
        } else if (requestCode == CAPTURE_IMAGE_REQUEST && capturedPhotoPath != null) {
            // The capture is rotated on disk first. The JPEG that Bitmap.compress writes back
            // carries no orientation tag, so applyChatExif inside compressChatImage leaves it as
            // it is and the image is not turned twice.
            fixImageRotation(capturedPhotoPath);
            Uri uri = Uri.fromFile(new File(capturedPhotoPath));
            uploadImage(uri);
        }
    }

    /**
     * Rewrites the file in place, turned upright, at JPEG quality 95. Orientation 6 maps to 90
     * degrees, 3 to 180 and 8 to 270. Any other value, including the default of 1 when the tag is
     * missing, leaves the file untouched. Errors are logged and the file is uploaded as it is.
     */
    private void fixImageRotation(String path) {
        try {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
            int orientation = exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, 1); // 1 = Normal

            int rotation = 0;
            if (orientation == 6) rotation = 90;
            else if (orientation == 3) rotation = 180;
            else if (orientation == 8) rotation = 270;

            if (rotation != 0) {
                // The image is decoded at full resolution with no sampling; if decoding fails, the
                // method returns and the file stays unchanged.
                android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(path);
                if (bm == null) return;
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.postRotate(rotation);
                android.graphics.Bitmap rotatedBm = android.graphics.Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                
                java.io.FileOutputStream fos = new java.io.FileOutputStream(path);
                rotatedBm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                bm.recycle();
                rotatedBm.recycle();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Rotation fix error", e);
        }
    }

    /**
     * First stage of a photo send. A document ID is reserved and a row with the local URI is shown
     * at once. Compression runs on a background thread, and the upload starts back on the main
     * thread. On success the download URL goes to sendMediaMessage under the same ID; on upload
     * failure the row is removed.
     */
    private void uploadImage(Uri uri) {
        // --- Optimistic UI: fotoğraf sıkıştırılmadan önce hemen ekranda göster ---
        String docId = db.collection("messages").document().getId();
        String chatId = getChatId();
        String myId = session.getUserId();

        Map<String, Object> optimisticMsg = buildBaseMessage(docId, myId, session.getUsername(), chatId);
        optimisticMsg.put("content", "");
        optimisticMsg.put("image_url", uri.toString()); // Yerel URI ile geçici önizleme
        // Reply fields go on the optimistic row now, because cancelReply clears them next;
        // sendMediaMessage later copies them from this row.
        if (replyingToId != null) attachReplyData(optimisticMsg);
        addMessageToEnd(new HashMap<>(optimisticMsg));
        cancelReply();

        // The Storage name includes the current time and the document ID, so separate sends get
        // separate object names.
        String fileName = "chat_img_" + System.currentTimeMillis() + "_" + docId + ".jpg";
        StorageReference ref = storage.getReference().child("chat_images/" + fileName);
        Toast.makeText(this, "Fotoğraf gönderiliyor...", Toast.LENGTH_SHORT).show();

        // --- Arka planda sıkıştır ve yükle ---
        new Thread(() -> {
            byte[] compressed = compressChatImage(uri, 1600, 80);

            runOnUiThread(() -> {
                // A null result means compression threw or ran out of memory. The original is then
                // uploaded unchanged and without a content type.
                if (compressed == null) {
                    // Sıkıştırma başarısız, orijinali yükle
                    ref.putFile(uri)
                            .addOnSuccessListener(taskSnapshot -> ref.getDownloadUrl()
                                    .addOnSuccessListener(downloadUri ->
                                            sendMediaMessage(docId, downloadUri.toString(), null)))
                            .addOnFailureListener(e -> {
                                android.util.Log.e(TAG, "uploadImage failed", e);
                                Toast.makeText(this, "Yükleme başarısız: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                removeMessage(docId);
                            });
                    return;
                }

                com.google.firebase.storage.StorageMetadata imgMeta = new com.google.firebase.storage.StorageMetadata.Builder()
                        .setContentType("image/jpeg")
                        .build();

                ref.putBytes(compressed, imgMeta)
                        .addOnSuccessListener(taskSnapshot -> ref.getDownloadUrl()
                                .addOnSuccessListener(downloadUri ->
                                        sendMediaMessage(docId, downloadUri.toString(), null)))
                        .addOnFailureListener(e -> {
                            android.util.Log.e(TAG, "uploadImage failed", e);
                            Toast.makeText(this, "Yükleme başarısız: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            removeMessage(docId);
                        });
            });
        }).start();
    }

    /**
     * Produces JPEG bytes whose longer side is at most maxDimension. The first pass reads only the
     * bounds. The sample size then doubles while the long edge divided by it exceeds twice
     * maxDimension, which cuts decode memory before the exact scale. Example: a 6000x4000 photo
     * with a limit of 1600: 6000 > 3200 gives sample 2, 3000 <= 3200 stops, the decode is about
     * 3000x2000, and the scale 1600/3000 yields 1600x1067. Any exception or OutOfMemoryError
     * returns null.
     */
    private byte[] compressChatImage(Uri uri, int maxDimension, int quality) {
        try {
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Each pass opens its own stream because try-with-resources closes the first one after
            // the bounds are read.
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, bounds);
            }

            int inSample = 1;
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / inSample > maxDimension * 2) inSample *= 2;

            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = inSample;
            android.graphics.Bitmap bitmap;
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            }
            if (bitmap == null) return null;

            // Orientation from the source's EXIF is applied to the pixels themselves, since the
            // JPEG encoded below carries no orientation tag.
            bitmap = applyChatExif(uri, bitmap);

            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int longest = Math.max(w, h);
            if (longest > maxDimension) {
                float scale = (float) maxDimension / longest;
                android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(
                        bitmap, Math.round(w * scale), Math.round(h * scale), true);
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }

            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, baos);
            bitmap.recycle();
            return baos.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            android.util.Log.e(TAG, "compressChatImage failed", e);
            return null;
        }
    }

    /**
     * Reads the orientation tag from a fresh stream and rotates the bitmap by 90, 180 or 270
     * degrees. Any other value, mirrored orientations included, and any read failure return the
     * bitmap unchanged. The input bitmap is recycled when a new one is created.
     */
    private android.graphics.Bitmap applyChatExif(Uri uri, android.graphics.Bitmap bitmap) {
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return bitmap;
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in);
            int orientation = exif.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
            android.graphics.Matrix m = new android.graphics.Matrix();
            switch (orientation) {
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:  m.postRotate(90);  break;
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                default: return bitmap;
            }
            android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * First stage of a voice send, following the same steps as uploadImage. It reserves an ID,
     * shows the row with the local file URI, uploads the file as audio/mp4, and passes the
     * download URL to sendMediaMessage. A null path, left by a discarded or failed recording,
     * sends nothing.
     */
    private void uploadAudio(String filePath) {
        if (filePath == null)
            return;
        Uri uri = Uri.fromFile(new File(filePath));
        // --- Optimistic UI: sesi önce ekranda göster ---
        String docId = db.collection("messages").document().getId();
        String chatId = getChatId();
        String myId = session.getUserId();

        Map<String, Object> optimisticMsg = buildBaseMessage(docId, myId, session.getUsername(), chatId);
        optimisticMsg.put("content", "");
        optimisticMsg.put("audio_url", uri.toString()); // Yerel URI ile geçici önizleme
        if (replyingToId != null) attachReplyData(optimisticMsg);
        addMessageToEnd(new HashMap<>(optimisticMsg));
        cancelReply();
        // --- end optimistic ---

        String fileName = "chat_audio_" + System.currentTimeMillis() + "_" + docId + ".m4a";
        // Audio objects share the chat_images/ prefix with photos; only the chat_audio_ name and
        // the .m4a suffix tell them apart.
        StorageReference ref = storage.getReference().child("chat_images/" + fileName);
        com.google.firebase.storage.StorageMetadata metadata = new com.google.firebase.storage.StorageMetadata.Builder()
                .setContentType("audio/mp4")
                .build();
        Toast.makeText(this, "Sesli mesaj gönderiliyor...", Toast.LENGTH_SHORT).show();

        ref.putFile(uri, metadata).addOnSuccessListener(taskSnapshot -> ref.getDownloadUrl()
                .addOnSuccessListener(downloadUri ->
                        sendMediaMessage(docId, null, downloadUri.toString())))
                .addOnFailureListener(e -> {
                    android.util.Log.e(TAG, "uploadAudio failed", e);
                    Toast.makeText(this, "Yükleme başarısız: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    removeMessage(docId);
                });
    }

    // ==================== SES KAYIT ====================

    private void startRecording() {
        // Without microphone permission, this asks for it with request code 200 and returns;
        // onRequestPermissionsResult calls back into this method once the permission is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.RECORD_AUDIO }, 200);
            return;
        }

        // Every recording reuses the same cache file, so each new take overwrites the previous
        // one.
        audioFileName = getExternalCacheDir().getAbsolutePath() + "/re_temp.m4a";
        // The setters follow MediaRecorder's required order: source, then output format, then
        // output file and encoder, then prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioFileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC at 128 kbps and 44.1 kHz in an MPEG-4 container, which matches the audio/mp4 type
        // that uploadAudio declares.
        recorder.setAudioEncodingBitRate(128000);
        recorder.setAudioSamplingRate(44100);

        try {
            recorder.prepare();
            recorder.start();
            isRecording = true;
            recordStartTime = System.currentTimeMillis();
            recordingPanel.setVisibility(View.VISIBLE);
            btnSendRecord.setVisibility(View.VISIBLE);
            startRecordTimer();
        } catch (Exception e) {
            android.util.Log.e("ChatActivity", "Recording failed", e);
            // On failure the recorder is released and isRecording stays false, so the panel never
            // opens and stopRecording ignores later calls.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording(boolean save) {
        // A call while nothing is recording changes nothing, so both the voice button and the
        // panel buttons can call this safely in any state.
        if (!isRecording)
            return;
        try {
            // stop() throws when called before any audio has been captured. The recorder is
            // released and the state below is reset anyway, and the unfinished file is dropped
            // rather than sent.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            save = false;
        }
        recorder.release();
        recorder = null;
        isRecording = false;
        // Stops the timer loop; the runnable would also stop itself at its isRecording check.
        recordHandler.removeCallbacks(recordRunnable);
        recordingPanel.setVisibility(View.GONE);
        // Discarding deletes the temp file, and uploadAudio then has no file to send. Saving leaves
        // it at audioFileName for uploadAudio.
        if (!save && audioFileName != null) {
            File f = new File(audioFileName);
            if (f.exists()) f.delete();
            audioFileName = null;
        }
    }

    private void startRecordTimer() {
        // Ten bar patterns rise and fall. Each frame shows 15 of them, starting one step further
        // along than the frame before, which makes the bars appear to move.
        String[] waveforms = { "|", "||", "|||", "||||", "|||", "||", "|", "||", "|||", "||||" };
        recordRunnable = new Runnable() {
            int frame = 0;

            @Override
            public void run() {
                if (!isRecording)
                    return;
                // Runs every 150 ms. Example: 75,300 ms elapsed gives 75 seconds, shown as 01:15.
                long elapsed = System.currentTimeMillis() - recordStartTime;
                int seconds = (int) (elapsed / 1000);
                int minutes = seconds / 60;
                int secs = seconds % 60;
                tvRecordStatus.setText(String.format(java.util.Locale.getDefault(), "%02d:%02d", minutes, secs));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 15; i++) {
                    sb.append(waveforms[(frame + i) % waveforms.length]).append(" ");
                }
                tvWaveformAnim.setText(sb.toString());
                frame++;
                recordHandler.postDelayed(this, 150);
            }
        };
        recordHandler.post(recordRunnable);
    }

    private void playAudio(String url, ImageButton btn, String docId, SeekBar seekBar, TextView tvDuration) {
        if (url.equals(currentlyPlayingUrl)) {
            if (player != null && isAudioPrepared) {
                if (player.isPlaying()) {
                    player.pause();
                    btn.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    player.start();
                    btn.setImageResource(android.R.drawable.ic_media_pause);
                    startSeekBarUpdate(seekBar, tvDuration);
                }
            }
            return;
        }

        isAudioPrepared = false;
        if (player != null) {
            if (currentlyPlayingBtn != null)
                currentlyPlayingBtn.setImageResource(android.R.drawable.ic_media_play);
            player.release();
            player = null;
        }
        currentlyPlayingUrl = url;
        currentlyPlayingBtn = btn;
        player = new MediaPlayer();
        if (player == null) return;

        try {
            player.reset();
            if (url.startsWith("file://") || url.startsWith("content://")) {
                player.setDataSource(this, Uri.parse(url));
            } else {
                player.setDataSource(url);
            }
            
            player.prepareAsync(); // Ses hazırlanıyor
            
            // The prepared callback checks that this URL is still current, since another tap may
            // have replaced it during preparation. Only then does playback start and the seek bar
            // get its range and drag handler.
            player.setOnPreparedListener(mp -> {
                isAudioPrepared = true;
                if (url.equals(currentlyPlayingUrl)) {
                    mp.start();
                    btn.setImageResource(android.R.drawable.ic_media_pause);
                    seekBar.setMax(mp.getDuration());
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                            // Only user drags on the clip that is playing move playback; progress
                            // set by the update loop has fromUser false and is ignored here.
                            if (fromUser && player != null && url.equals(currentlyPlayingUrl)) {
                                player.seekTo(progress);
                                if (tvDuration != null)
                                    tvDuration.setText(formatDuration(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar sb) {}
                        public void onStopTrackingTouch(SeekBar sb) {}
                    });
                    startSeekBarUpdate(seekBar, tvDuration);
                }
            });

            // On completion the player is released and cleared and currentlyPlayingUrl is reset,
            // so the next tap on this clip prepares it again from the start.
            player.setOnCompletionListener(mp -> {
                isAudioPrepared = false;
                btn.setImageResource(android.R.drawable.ic_media_play);
                seekBar.setProgress(0);
                if (tvDuration != null)
                    tvDuration.setText(formatDuration(mp.getDuration()));
                currentlyPlayingUrl = null;
                mp.release();
                player = null;
                seekBar.setOnSeekBarChangeListener(null);
            });
            
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. Shared state is cleared only if this is still the current
            // player.
            player.setOnErrorListener((mp, what, extra) -> {
                android.util.Log.e(TAG, "MediaPlayer Error: " + what + " / " + extra);
                isAudioPrepared = false;
                mp.release();
                if (player == mp) {
                    player = null;
                    currentlyPlayingUrl = null;
                    if (currentlyPlayingBtn != null)
                        currentlyPlayingBtn.setImageResource(android.R.drawable.ic_media_play);
                }
                String errorMsg = "Ses oynatılamadı";
                if (what == 100) errorMsg = "Sunucu hatası, lütfen tekrar deneyin";
                else if (what == 1 && extra == -1004) errorMsg = "İnternet bağlantısı kesildi";
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return true;
            });

        } catch (Exception e) {
            android.util.Log.e(TAG, "playAudio error", e);
        }
    }

    /**
     * Only one polling loop runs at a time: the previous runnable is cancelled, and the new one
     * posts itself again every 100 ms only while the player is playing, so a pause or completion
     * ends it.
     */
    private void startSeekBarUpdate(SeekBar seekBar, TextView tvDuration) {
        audioHandler.removeCallbacks(audioUpdateRunnable);
        audioUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null && player.isPlaying()) {
                    int currentPos = player.getCurrentPosition();
                    seekBar.setProgress(currentPos);
                    if (tvDuration != null)
                        tvDuration.setText(formatDuration(currentPos));
                    audioHandler.postDelayed(this, 100);
                }
            }
        };
        audioHandler.post(audioUpdateRunnable);
    }

    /**
     * Minutes are not capped at 59: 75,000 ms gives 1:15 and 3,725,000 ms gives 62:05.
     */
    private String formatDuration(int ms) {
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(java.util.Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    // ==================== YANIT ====================

    private void startReply(String senderName, String content, String imageUrl, String docId) {
        // Stores the quoted message and shows the preview bar; the fields stay set until a send or
        // cancelReply clears them. The preview text uses the same fallback labels as
        // attachReplyData.
        this.replyingToId = docId;
        this.replyingToName = senderName;
        this.replyingToContent = content;
        this.replyingToImage = imageUrl;
        replyLayout.setVisibility(View.VISIBLE);
        tvReplyNamePreview.setText(senderName);
        tvReplyContentPreview.setText(
                (content != null && !content.isEmpty()) ? content
                        : (imageUrl != null ? "Görsel" : "Ses Dosyası"));
        if (imageUrl != null && !imageUrl.isEmpty()) {
            imgReplyPreview.setVisibility(View.VISIBLE);
            ImageLoader.load(imageUrl, imgReplyPreview);
        } else {
            imgReplyPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Called after every send, whether or not a reply was pending, and by the cancel button on the
     * preview bar.
     */
    private void cancelReply() {
        replyingToId = null;
        replyingToName = null;
        replyingToContent = null;
        replyingToImage = null;
        replyLayout.setVisibility(View.GONE);
    }

    // ==================== DİNLEYİCİLER ====================

    private void listenReceiverStatus() {
        // Follows the receiver's user document. Online requires a status equal to "Çevrimiçi" and,
        // when last_active exists, a heartbeat less than 130 seconds old. Example: last_active 100
        // s ago counts as online, while 200 s ago falls through to the last-seen text.
        receiverStatusListener = db.collection("users").document(receiverId).addSnapshotListener((value, error) -> {
            if (value != null && value.exists()) {
                String status = value.getString("status");
                Boolean hideLastSeen = value.getBoolean("hide_last_seen");
                com.google.firebase.Timestamp lastActive = value.getTimestamp("last_active");

                // Kullanıcı "Çevrimiçi" ise ve son 130 saniye içinde aktifse çevrimiçi say
                boolean isActuallyOnline = false;
                if ("Çevrimiçi".equals(status)) {
                    if (lastActive != null) {
                        long diff = System.currentTimeMillis() - lastActive.toDate().getTime();
                        if (diff < 130000) {
                            isActuallyOnline = true;
                        }
                    } else {
                        // Firestore'da son aktif verisi yok ama durum çevrimiçi denmiş
                        isActuallyOnline = true;
                    }
                }

                if (isActuallyOnline) {
                    baseStatus = "Çevrimiçi";
                    baseStatusColor = android.graphics.Color.parseColor("#00ff7f");
                } else {
                    baseStatusColor = android.graphics.Color.parseColor("#B3FFFFFF");
                    // hide_last_seen replaces the time with the plain offline label; a missing
                    // last_seen gives the same label.
                    if (Boolean.TRUE.equals(hideLastSeen)) {
                        baseStatus = "Çevrimdışı";
                    } else {
                        com.google.firebase.Timestamp lastSeen = value.getTimestamp("last_seen");
                        if (lastSeen != null) {
                            baseStatus = "Son görülme: " + formatLastSeen(lastSeen.toDate());
                        } else {
                            baseStatus = "Çevrimdışı";
                        }
                    }
                }

                // While the typing indicator is showing, only baseStatus is updated; the typing
                // listener displays it once the flag clears.
                if (!isReceiverTyping) {
                    tvStatus.setText(baseStatus);
                    tvStatus.setTextColor(baseStatusColor);
                }
                // A non-empty avatar_url reloads the header image, replacing the avatar that came
                // with the intent.
                String avatarUrl = value.getString("avatar_url");
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    ImageLoader.load(avatarUrl, imgChatProfile);
                }
            }
        });
    }

    /**
     * Watches typing_<receiverId> on the conversation document, the field the receiver's own
     * updateTypingStatus writes. A missing or false value restores the stored status; a document
     * that does not exist yet changes nothing.
     */
    private void listenTypingStatus() {
        String chatId = getChatId();
        if ("error_chat_id".equals(chatId))
            return;
        android.util.Log.d(TAG, "listenTypingStatus started for chatId: " + chatId);

        // Önceki dinleyiciyi kaldır, her onResume'da yenisi ekleniyor
        if (typingListener != null)
            typingListener.remove();
        typingListener = db.collection("conversations").document(chatId).addSnapshotListener((value, error) -> {
            if (error != null) {
                android.util.Log.e(TAG, "Typing listener error", error);
                return;
            }
            if (value != null && value.exists()) {
                Boolean typing = value.getBoolean("typing_" + receiverId);
                android.util.Log.d(TAG, "Typing status received for " + receiverId + ": " + typing);
                isReceiverTyping = Boolean.TRUE.equals(typing);
                if (isReceiverTyping) {
                    tvStatus.setText("yazıyor...");
                    tvStatus.setTextColor(android.graphics.Color.parseColor("#00ff7f"));
                    tvTypingBottom.setVisibility(View.VISIBLE);
                } else {
                    tvStatus.setText(baseStatus);
                    tvStatus.setTextColor(baseStatusColor);
                    tvTypingBottom.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Buckets by elapsed time, not by calendar days: under 1 minute, then whole minutes up to an
     * hour, then the clock time for the rest of the first 24 hours. After that it gives a "dün"
     * prefix for 24 to 48 hours, a weekday name under 7 days, and a full date beyond that.
     * Example: 45 minutes ago gives "45 dakika önce", and 30 hours ago gives the "dün" form.
     */
    private String formatLastSeen(java.util.Date date) {
        long diff = System.currentTimeMillis() - date.getTime();
        long minutes = diff / (1000 * 60);
        long hours = minutes / 60;
        long days = hours / 24;
        java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        if (days == 0) {
            if (hours == 0) {
                if (minutes < 1)
                    return "az önce";
                return minutes + " dakika önce";
            }
            return "bugün " + timeFormat.format(date);
        } else if (days == 1) {
            return "dün " + timeFormat.format(date);
        } else if (days < 7) {
            // Weekday names are formatted with a Turkish locale whatever the device locale is,
            // unlike the other formats here.
            java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("EEEE HH:mm",
                    new java.util.Locale("tr"));
            return dayFormat.format(date);
        } else {
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm",
                    java.util.Locale.getDefault());
            return dateFormat.format(date);
        }
    }

    /**
     * Long-press menu for one message: a row of reaction emoji and a reply option, plus delete for
     * own messages and edit for own messages that have text.
     */
    private void showReactionDialog(String docId, String senderId, String senderName, String content, String img, String audio) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(
                this,
                R.style.BottomSheetDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_message_options, null);
        FontHelper.applyFont(view);
        dialog.setContentView(view);

        LinearLayout emojiRow = view.findViewById(R.id.emojiRow);
        View btnReply = view.findViewById(R.id.btnOptionReply);
        View btnEdit = view.findViewById(R.id.btnOptionEdit);
        View btnDelete = view.findViewById(R.id.btnOptionDelete);

        String myId = session.getUserId();
        boolean isMine = myId != null && myId.equals(senderId);
        btnEdit.setVisibility((isMine && content != null && !content.isEmpty()) ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(isMine ? View.VISIBLE : View.GONE);

        // Emojileri ekle
        String[] reactions = { "❤️", "😂", "😮", "😢", "🔥", "👍" };
        for (String emoji : reactions) {
            TextView tv = new TextView(this);
            tv.setText(emoji);
            tv.setTextSize(28);
            tv.setPadding(20, 10, 20, 10);
            tv.setOnClickListener(v -> {
                // A reaction overwrites the single reaction field, so a message shows at most one
                // reaction: whichever was set last.
                db.collection("messages").document(docId).update("reaction", emoji);
                dialog.dismiss();
            });
            emojiRow.addView(tv);
        }

        btnReply.setOnClickListener(v -> {
            startReply(senderName, content, img, docId);
            dialog.dismiss();
        });
        btnEdit.setOnClickListener(v -> {
            dialog.dismiss();
            showEditDialog(docId, content);
        });
        btnDelete.setOnClickListener(v -> {
            dialog.dismiss();
            androidx.appcompat.app.AlertDialog dialogDel = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Mesajı Sil")
                    .setMessage("Bu mesajı silmek istediğine emin misin?")
                    .setPositiveButton("Sil", (d, w) -> {
                        // The row leaves at once; a sent message's listener then reports REMOVED,
                        // and a photo or voice message still uploading is not sent.
                        removeMessage(docId);
                        db.collection("messages").document(docId).delete();
                        Toast.makeText(this, "Mesaj silindi", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Vazgeç", null).create();
            dialogDel.show();
            FontHelper.applyFont(dialogDel.getWindow().getDecorView());
        });

        dialog.show();
    }

    /**
     * A blank edit is ignored. Otherwise only content is updated, and the listener's MODIFIED
     * event redraws the row.
     */
    private void showEditDialog(String docId, String oldContent) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Mesajı Düzenle");
        final EditText input = new EditText(this);
        input.setText(oldContent);
        input.setPadding(50, 40, 50, 40);
        builder.setView(input);
        builder.setPositiveButton("Güncelle", (dialog, which) -> {
            String newText = input.getText().toString().trim();
            if (!newText.isEmpty()) {
                db.collection("messages").document(docId).update("content", newText);
            }
        });
        builder.setNegativeButton("İptal", null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    /**
     * Full-screen viewer: a black root view that holds the image and a close control pinned to the
     * top end corner.
     */
    private void showFullImage(String url) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Kök container
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(android.graphics.Color.BLACK);

        // Zoomable görsel
        ZoomableImageView imageView = new ZoomableImageView(this);
        imageView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(imageView);

        // Kapat butonu (sağ üst köşe)
        TextView btnClose = new TextView(this);
        btnClose.setText("✕");
        btnClose.setTextColor(android.graphics.Color.WHITE);
        btnClose.setTextSize(24);
        // 14 dp converted to pixels; at a display density of 3.0 the padding is 42 px.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        btnClose.setPadding(pad, pad, pad, pad);
        android.widget.FrameLayout.LayoutParams closeLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        closeLp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
        btnClose.setLayoutParams(closeLp);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        root.addView(btnClose);

        dialog.setContentView(root);
        FontHelper.applyFont(dialog.getWindow().getDecorView());

        // Resmi yükle ve dialog'u göster
        ImageLoader.load(url, imageView);
        dialog.show();
    }

    // ==================== YARDIMCI METODLAR ====================

    private void clearSystemNotifications() {
        if (receiverId == null)
            return;
        ChatMessagingService.clearChatThread(this, receiverId);
    }

    /**
     * Renders created_at as HH:mm. A Timestamp is converted from its seconds, dropping
     * nanoseconds, and a Long is read as milliseconds. Null and anything else, such as the
     * FieldValue.serverTimestamp() value on an optimistic row, show the current time. Any
     * exception returns an empty string.
     */
    private String formatTimestamp(Object ts) {
        try {
            long millis;
            if (ts == null)
                millis = System.currentTimeMillis();
            else if (ts instanceof com.google.firebase.Timestamp)
                millis = ((com.google.firebase.Timestamp) ts).getSeconds() * 1000;
            else if (ts instanceof Long)
                millis = (long) ts;
            else
                millis = System.currentTimeMillis();
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            return sdf.format(new java.util.Date(millis));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hit test in screen coordinates with strict bounds, so a point exactly on an edge counts as
     * outside. Callers pass MotionEvent raw coordinates.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        if (view == null) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        return x > viewX && x < (viewX + view.getWidth()) && y > viewY && y < (viewY + view.getHeight());
    }

    /**
     * Finds the link under a tap. The raw screen point is shifted into the text layout's frame by
     * subtracting the view's screen position and its padding and adding its scroll, then mapped to
     * a line and a character offset. URL spans go to the confirmation dialog and other clickable
     * spans run directly; true means the tap was used.
     */
    private boolean handleLinkClick(TextView textView, android.view.MotionEvent event) {
        if (textView == null) return false;
        CharSequence text = textView.getText();
        if (text instanceof android.text.Spannable) {
            android.text.Spannable buffer = (android.text.Spannable) text;
            
            // Tıklamayı metne göre hesapla (Ekrandaki yer lazım)
            int[] location = new int[2];
            textView.getLocationOnScreen(location);
            int x = (int) event.getRawX() - location[0];
            int y = (int) event.getRawY() - location[1];
            
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();

            android.text.Layout layout = textView.getLayout();
            if (layout == null) return false;
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            
            android.text.style.ClickableSpan[] links = buffer.getSpans(off, off, android.text.style.ClickableSpan.class);
            if (links.length != 0) {
                android.text.style.ClickableSpan link = links[0];
                if (link instanceof android.text.style.URLSpan) {
                    String url = ((android.text.style.URLSpan) link).getURL();
                    showLinkConfirmationDialog(url);
                } else {
                    link.onClick(textView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses wording for mailto:, tel: and geo: links, with a generic prompt for anything else.
     * The link opens with ACTION_VIEW only after confirmation, and a failure to start it shows a
     * toast.
     */
    private void showLinkConfirmationDialog(String url) {
        String title = "Bağlantıyı Aç";
        String message = "Bu bağlantıyı açmak istediğine emin misin?\n\n" + url;
        String action = "Aç";

        if (url.startsWith("mailto:")) {
            title = "E-posta Gönder";
            message = "Bu adrese e-posta göndermek istiyor musun?\n\n" + url.replaceFirst("mailto:", "");
            action = "E-posta Yaz";
        } else if (url.startsWith("tel:")) {
            title = "Numarayı Ara";
            message = "Bu numarayı aramak istiyor musun?\n\n" + url.replaceFirst("tel:", "");
            action = "Ara";
        } else if (url.startsWith("geo:")) {
            title = "Haritada Gör";
            message = "Bu konumu haritada görüntülemek istiyor musun?";
            action = "Haritayı Aç";
        }

        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(action, (d, w) -> {
                    try {
                        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Bağlantı açılamadı", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Vazgeç", null)
                .create();
        dialog.show();
        FontHelper.applyFont(dialog.getWindow().getDecorView());
    }

    /**
     * Conversation key shared by both users: the two IDs ordered by String.compareTo and joined
     * with an underscore, so "u2" and "u1" give "u1_u2" from either side. Without a user or a
     * receiver it returns "error_chat_id", which updateTypingStatus, markAllAsSeen and
     * listenTypingStatus check for.
     */
    private String getChatId() {
        String myId = session.getUserId();
        if (myId == null || receiverId == null)
            return "error_chat_id";
        return myId.compareTo(receiverId) < 0 ? myId + "_" + receiverId : receiverId + "_" + myId;
    }

    /**
     * Tints the whole content tree with the app theme color, then picks bubble and text colors by
     * chat theme name; a name that is not listed falls to the default set.
     */
    private void applyChatCustomizations() {
        String themeColorHex = session.getAppThemeColor();
        int themeColor = android.graphics.Color.parseColor(themeColorHex);

        // 1. Tüm arayüzü boya
        View root = findViewById(android.R.id.content);
        ThemeHelper.applyToView(root, themeColor);

        // 2. Chat'e özel butonları boya
        btnSend.setColorFilter(themeColor);
        btnSendRecord.setBackgroundTintList(android.content.res.ColorStateList.valueOf(themeColor));

        String chatTheme = session.getChatTheme();
        switch (chatTheme) {
            // Dark Blue, Sunset and Forest set only the bubble colors and keep the current text
            // colors.
            case "Dark Blue":
                sentBubbleColor = android.graphics.Color.parseColor("#1A237E");
                receivedBubbleColor = android.graphics.Color.parseColor("#263238");
                break;
            case "Sunset":
                sentBubbleColor = android.graphics.Color.parseColor("#FF6F00");
                receivedBubbleColor = android.graphics.Color.parseColor("#4E342E");
                break;
            case "Forest":
                sentBubbleColor = android.graphics.Color.parseColor("#2E7D32");
                receivedBubbleColor = android.graphics.Color.parseColor("#3E2723");
                break;
            case "Monochrome":
                sentBubbleColor = android.graphics.Color.parseColor("#EEEEEE");
                receivedBubbleColor = android.graphics.Color.parseColor("#212121");
                sentTextColor = android.graphics.Color.BLACK;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
            case "Lavender":
                sentBubbleColor = android.graphics.Color.parseColor("#9C27B0");
                receivedBubbleColor = android.graphics.Color.parseColor("#4A148C");
                sentTextColor = android.graphics.Color.WHITE;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
            case "Midnight":
                sentBubbleColor = android.graphics.Color.parseColor("#2c3e50");
                receivedBubbleColor = android.graphics.Color.parseColor("#000000");
                sentTextColor = android.graphics.Color.WHITE;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
            case "Candy":
                sentBubbleColor = android.graphics.Color.parseColor("#e91e63");
                receivedBubbleColor = android.graphics.Color.parseColor("#ad1457");
                sentTextColor = android.graphics.Color.WHITE;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
            case "Ocean":
                sentBubbleColor = android.graphics.Color.parseColor("#00bcd4");
                receivedBubbleColor = android.graphics.Color.parseColor("#006064");
                sentTextColor = android.graphics.Color.WHITE;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
            default: // Default
                sentBubbleColor = android.graphics.Color.parseColor("#283593");
                receivedBubbleColor = android.graphics.Color.parseColor("#333333");
                sentTextColor = android.graphics.Color.WHITE;
                receivedTextColor = android.graphics.Color.WHITE;
                break;
        }
    }

    /**
     * These are initialized when the activity is constructed, before onCreate calls
     * applyChatCustomizations, so the defaults hold for any theme case that leaves a field unset.
     */
    private int sentBubbleColor = android.graphics.Color.parseColor("#283593");
    private int receivedBubbleColor = android.graphics.Color.parseColor("#333333");
    private int sentTextColor = android.graphics.Color.WHITE;
    private int receivedTextColor = android.graphics.Color.WHITE;

    /**
     * Holds the views of one message row. Some views exist only in the sent layout or only in the
     * received one, which is why onBindViewHolder null-checks them. longPressRunnable, isSwiping
     * and longPressed carry gesture state for this row from one touch event to the next.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView tvSenderName, tvContent, tvTime, tvSeenStatus, tvReaction;
        ImageView imgMessage;
        View imgContainer, audioContainer;
        ImageButton btnPlayAudio;
        SeekBar audioSeekBar;
        TextView tvAudioDuration;
        View replyBlock;
        TextView tvReplySender, tvReplyContent;
        ImageView imgReplyThumb;
        View bubbleLayout;
        Runnable longPressRunnable;
        boolean isSwiping = false;
        boolean longPressed = false;

        public MessageViewHolder(View v) {
            super(v);
            tvSenderName = v.findViewById(R.id.tvSenderName);
            tvContent = v.findViewById(R.id.tvMessageContent);
            imgMessage = v.findViewById(R.id.imgMessage);
            imgContainer = v.findViewById(R.id.imgContainer);
            audioContainer = v.findViewById(R.id.audioContainer);
            btnPlayAudio = v.findViewById(R.id.btnPlayAudio);
            audioSeekBar = v.findViewById(R.id.audioSeekBar);
            tvAudioDuration = v.findViewById(R.id.tvAudioDuration);
            tvReaction = v.findViewById(R.id.tvMessageReaction);
            tvTime = v.findViewById(R.id.tvTime);
            tvSeenStatus = v.findViewById(R.id.tvSeenStatus);
            replyBlock = v.findViewById(R.id.replyBlock);
            tvReplySender = v.findViewById(R.id.tvReplySender);
            tvReplyContent = v.findViewById(R.id.tvReplyContent);
            imgReplyThumb = v.findViewById(R.id.imgReplyThumb);
            bubbleLayout = v.findViewById(R.id.bubbleLayout);
        }
    }

    class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        @Override
        public int getItemViewType(int position) {
            String senderId = (String) messages.get(position).get("sender_id");
            // Type 1 selects the sent layout and type 2 the received one, by comparing sender_id
            // with the current user.
            return session.getUserId().equals(senderId) ? 1 : 2;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            int layout = (vt == 1) ? R.layout.item_message_sent : R.layout.item_message_received;
            View v = LayoutInflater.from(p.getContext()).inflate(layout, p, false);
            return new MessageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder h, int pos) {
            FontHelper.applyFont(h.itemView);
            Map<String, Object> msg = messages.get(pos);
            String docId = (String) msg.get("doc_id");
            String sId = (String) msg.get("sender_id");
            String sName = (String) msg.get("sender_name");
            String myId = session.getUserId();
            boolean isMe = myId.equals(sId);
            boolean isPartnerMsg = myId.equals(msg.get("receiver_id"));

            // Baloncuk Rengi
            if (h.bubbleLayout != null) {
                // mutate() gives this row its own drawable, so setting its color does not change
                // other rows that share the same background.
                GradientDrawable bg = (GradientDrawable) h.bubbleLayout.getBackground().mutate();
                bg.setColor(isMe ? sentBubbleColor : receivedBubbleColor);
                h.tvContent.setTextColor(isMe ? sentTextColor : receivedTextColor);
                if (h.tvTime != null)
                    h.tvTime.setTextColor(isMe ? sentTextColor : android.graphics.Color.parseColor("#80FFFFFF"));
            }

            // Görüldü işareti: only while the chat is on screen, as in checkAndMarkSeen
            if (isPartnerMsg && !Boolean.TRUE.equals(msg.get("is_seen")) && receiverId.equals(activeChatUserId)) {
                // is_seen is set on the local map first, so binding this row again before the
                // listener reports the change does not write again.
                msg.put("is_seen", true);
                markMessageAsSeen(docId);
            }

            // Karşı tarafın ismini göster
            if (!isMe && h.tvSenderName != null) {
                h.tvSenderName.setText(sName);
            }

            h.tvTime.setText(formatTimestamp(msg.get("created_at")));

            if (h.tvSeenStatus != null) {
                // Ticks for own messages: a pending message shows one gray tick, a confirmed but
                // unseen one shows two gray ticks, and a seen one shows two green ticks. Pending
                // wins even when is_seen is already true, as for a message sent to oneself.
                if (isMe) {
                    h.tvSeenStatus.setVisibility(View.VISIBLE);
                    boolean isSeen = Boolean.TRUE.equals(msg.get("is_seen"));
                    boolean isPending = Boolean.TRUE.equals(msg.get("is_pending"));
                    if (isPending) {
                        // Firestore henüz onaylamadı: gri tek tik
                        h.tvSeenStatus.setText("✓");
                        h.tvSeenStatus.setTextColor(android.graphics.Color.GRAY);
                    } else if (isSeen) {
                        // Alıcı gördü: yeşil çift tik
                        h.tvSeenStatus.setText("✓✓");
                        h.tvSeenStatus.setTextColor(android.graphics.Color.parseColor("#00ff7f"));
                    } else {
                        // Firestore onayladı, henüz görülmedi: gri çift tik
                        h.tvSeenStatus.setText("✓✓");
                        h.tvSeenStatus.setTextColor(android.graphics.Color.GRAY);
                    }
                } else {
                    h.tvSeenStatus.setVisibility(View.GONE);
                }
            }

            String content = (String) msg.get("content");
            String imageUrl = (String) msg.get("image_url");
            String audioUrl = (String) msg.get("audio_url");

            if (imageUrl != null && !imageUrl.isEmpty()) {
                h.imgContainer.setVisibility(View.VISIBLE);
                // The tag records which URL the ImageView holds, so binding again for seen or
                // reaction changes does not reload the image. Clearing it on rows without an image
                // makes a recycled view load again.
                if (!imageUrl.equals(h.imgMessage.getTag())) {
                    ImageLoader.load(imageUrl, h.imgMessage);
                    h.imgMessage.setTag(imageUrl);
                }
                h.imgMessage.setOnClickListener(v -> {
                    // Only uploaded images open full screen; taps on a local preview do nothing.
                    if (imageUrl.startsWith("http")) showFullImage(imageUrl);
                });
            } else {
                h.imgContainer.setVisibility(View.GONE);
                h.imgMessage.setTag(null);
            }

            if (audioUrl != null && !audioUrl.isEmpty()) {
                h.audioContainer.setVisibility(View.VISIBLE);
                h.btnPlayAudio.setOnClickListener(v -> playAudio(audioUrl, h.btnPlayAudio, docId, h.audioSeekBar, h.tvAudioDuration));
            } else {
                h.audioContainer.setVisibility(View.GONE);
            }

            boolean hasMedia = (imageUrl != null && !imageUrl.isEmpty()) || (audioUrl != null && !audioUrl.isEmpty());
            boolean hasText = (content != null && !content.isEmpty());
            h.tvContent.setText(content);
            if (hasText) {
                // The auto-link mask is turned off so that Linkify's spans are the only links;
                // they are colored here but not made clickable.
                h.tvContent.setAutoLinkMask(0);
                android.text.util.Linkify.addLinks(h.tvContent, android.text.util.Linkify.ALL);
                h.tvContent.setLinkTextColor(android.graphics.Color.parseColor("#3498db"));
                // Link tıklamaları metin kutusunda değil, satırın dokunma dinleyicisinde ele alınıyor
                h.tvContent.setMovementMethod(null);
                h.tvContent.setClickable(false);
                h.tvContent.setFocusable(false);
                h.tvContent.setLongClickable(false);
            }
            // Rows with media and no text hide the empty text view; rows with text, or with
            // neither text nor media, show it.
            h.tvContent.setVisibility((hasMedia && !hasText) ? View.GONE : View.VISIBLE);

            if (msg.containsKey("reaction")) {
                h.tvReaction.setText((String) msg.get("reaction"));
                h.tvReaction.setVisibility(View.VISIBLE);
            } else
                h.tvReaction.setVisibility(View.GONE);

            // The presence of reply_content alone decides whether the reply block shows;
            // attachReplyData always writes it, using a fallback label when needed.
            if (msg.containsKey("reply_content")) {
                h.replyBlock.setVisibility(View.VISIBLE);
                h.tvReplySender.setText((String) msg.get("reply_sender"));
                h.tvReplyContent.setText((String) msg.get("reply_content"));
                String rImg = (String) msg.get("reply_image");
                if (rImg != null && !rImg.isEmpty()) {
                    h.imgReplyThumb.setVisibility(View.VISIBLE);
                    ImageLoader.load(rImg, h.imgReplyThumb);
                } else
                    h.imgReplyThumb.setVisibility(View.GONE);
            } else
                h.replyBlock.setVisibility(View.GONE);

            // --- Link Tıklama ve Kaydırma/Menü Mantığı ---
            h.longPressRunnable = () -> {
                // The long press fires after 600 ms only if no swipe has started, the row is back
                // at rest and it is still pressed. Movement beyond 10 px has already cancelled it.
                if (!h.isSwiping && h.itemView.getTranslationX() == 0 && h.itemView.isPressed()) {
                    h.longPressed = true;
                    showReactionDialog(docId, sId, sName, content, imageUrl, audioUrl);
                }
            };

            // Gesture handling for the row: tap, long press, link tap, and a right swipe to reply.
            // It returns true for every event so the row keeps receiving the rest of the sequence.
            h.itemView.setOnTouchListener(new View.OnTouchListener() {
                float startX, startY;
                boolean linkCandidate = false;

                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    switch (event.getAction()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            h.isSwiping = false;
                            h.longPressed = false;
                            
                            // Link tıklamayı dokunmada yakalamaya çalışalım
                            if (hasText && isPointInsideView(event.getRawX(), event.getRawY(), h.tvContent)) {
                                linkCandidate = true;
                            } else {
                                linkCandidate = false;
                            }

                            // The pressed state is what longPressRunnable checks; a release or a
                            // swipe clears it first.
                            v.setPressed(true);
                            v.postDelayed(h.longPressRunnable, 600);
                            return true;

                        case android.view.MotionEvent.ACTION_MOVE:
                            float diffX = event.getX() - startX;
                            float diffY = event.getY() - startY;

                            // Past 10 px in any direction the gesture is no longer a tap or a long
                            // press. A swipe starts once the rightward move exceeds 20 px and is
                            // larger than the vertical move, and the parent is told not to
                            // intercept so the list does not scroll meanwhile.
                            if (Math.abs(diffX) > 10 || Math.abs(diffY) > 10) {
                                v.removeCallbacks(h.longPressRunnable);
                                linkCandidate = false; // Hareket varsa link tıklaması değildir
                                
                                if (diffX > 20 && Math.abs(diffX) > Math.abs(diffY) && !h.isSwiping && !h.longPressed) {
                                    h.isSwiping = true;
                                    v.setPressed(false);
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }

                            if (h.isSwiping) {
                                // The translation follows the finger but is clamped to 0..150 px:
                                // a 200 px drag holds at 150, and a leftward drag stays at 0.
                                float newX = Math.min(Math.max(0, diffX), 150);
                                v.setTranslationX(newX);
                                return true;
                            }
                            break;

                        case android.view.MotionEvent.ACTION_UP:
                        case android.view.MotionEvent.ACTION_CANCEL:
                            v.removeCallbacks(h.longPressRunnable);
                            boolean wasSwiping = h.isSwiping;
                            boolean wasLongPress = h.longPressed;
                            v.setPressed(false);

                            if (wasSwiping) {
                                // Releasing beyond 100 px starts a reply. The row then animates
                                // back, and isSwiping is cleared only when that animation ends.
                                if (v.getTranslationX() > 100) {
                                    startReply(sName, content, imageUrl, docId);
                                }
                                v.animate().translationX(0).setDuration(200).withEndAction(() -> h.isSwiping = false).start();
                                return true;
                            }

                            // Only a plain release reaches the link and tap checks; a cancel, or a
                            // release after a long press, falls through with no action.
                            if (event.getAction() == android.view.MotionEvent.ACTION_UP && !wasLongPress) {
                                // Link Kontrolü
                                if (linkCandidate && handleLinkClick(h.tvContent, event)) {
                                    return true; 
                                }
                                
                                // Eğer link tıklanmadıysa ve kaydırma da olmadıysa algıla
                                if (Math.abs(event.getX() - startX) < 15 && Math.abs(event.getY() - startY) < 15) {
                                    // A release within 15 px of the start counts as a tap;
                                    // performClick reaches the empty click listener set below.
                                    v.performClick();
                                    return true;
                                }
                            }
                            break;
                    }
                    return true;
                }
            });

            // Standart tıklamayı etkisiz hale getir
            h.itemView.setOnClickListener(v -> {});
            // The empty click listener gives performClick a target, and consuming long clicks
            // keeps the system long press from firing alongside the custom one.
            h.itemView.setOnLongClickListener(v -> true); // Görünen long click i de yut
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
