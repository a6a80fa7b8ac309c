/*
 * Turns Firebase Cloud Messaging data messages into chat notifications and keeps the user's FCM
 * token in Firestore. onMessageReceived drops messages sent by the current user or by the contact
 * whose chat is open. A worker thread then downloads the avatar and any image and calls
 * showMessagingNotification. That method keeps one notification per thread key, with static maps
 * holding each thread's growing MessagingStyle and its notification id. setActiveChat and
 * clearActiveChat control the open-chat filter, and clearChatThread drops a thread's history and
 * cancels its notification.
 */
package com.evlevan.len;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "chat_notifications";

    // Küresel aktif sohbet takibi — ekran açıkken bildirim gönderilmesin
    private static volatile String activeChatUserId = null;

    /**
     * Compared with each incoming sender_id; while it matches, that sender's messages produce no
     * notification.
     */
    public static void setActiveChat(String userId) { activeChatUserId = userId; }
    public static void clearActiveChat() { activeChatUserId = null; }

    // Sohbet başına mesaj geçmişi: threadKey → MessagingStyle
    // Each message is shown from its own thread, and clearChatThread runs on the main thread, so
    // the maps are concurrent and showMessagingNotification runs one message at a time.
    private static final Map<String, MessagingStyleHolder> activeChats = new ConcurrentHashMap<>();
    // Sohbet başına notification ID: threadKey → notificationId
    private static final Map<String, Integer> notificationIds = new ConcurrentHashMap<>();
    /**
     * Ids start at 1000 and grow by one per new thread key. The same id serves as the
     * PendingIntent request code, so each thread keeps its own intent extras.
     */
    private static int nextNotificationId = 1000;

    /**
     * The token is stored only when a user is logged in. A Firestore update fails if the users
     * document is missing, and no listener observes the result.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SessionManager session = new SessionManager(getApplicationContext());
        String uid = session.getUserId();
        if (uid != null) {
            FirebaseFirestore.getInstance().collection("users")
                    .document(uid).update("fcmToken", token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload, such as notification-only messages, are ignored.
        if (data.isEmpty()) return;

        final String senderId   = data.get("sender_id");
        final String senderName = data.get("sender_name") != null ? data.get("sender_name") : "Yeni mesaj";
        final String senderPfp  = data.get("sender_pfp");
        final String messageBody = data.get("message") != null ? data.get("message") : "";
        // Without thread_id, the key is "chat_" plus the sender id, the form clearChatThread
        // rebuilds; a null sender gives "chat_null".
        final String threadId  = data.get("thread_id") != null ? data.get("thread_id") : "chat_" + senderId;
        final String imageUrl  = data.get("image_url");

        // Kendi mesajını bildirme
        SessionManager session = new SessionManager(getApplicationContext());
        String myUid = session.getUserId();
        if (myUid != null && myUid.equals(senderId)) return;

        // Kullanıcı şu an bu sohbet ekranındaysa bildirim gösterme
        if (senderId != null && senderId.equals(activeChatUserId)) return;

        // Avatar ve görsel indirme arka planda
        new Thread(() -> {
            // Each download can block for up to 8 s to connect plus 8 s to read, so both run on a
            // new thread per message.
            Bitmap avatar = downloadBitmap(senderPfp);
            Bitmap messageImage = (imageUrl != null && !imageUrl.isEmpty()) ? downloadBitmap(imageUrl) : null;
            showMessagingNotification(threadId, senderId, senderName, senderPfp, messageBody, avatar, messageImage);
        }).start();
    }

    private synchronized void showMessagingNotification(String threadId, String senderId,
                                           String senderName, String senderPfp,
                                           String messageBody, Bitmap avatar, Bitmap messageImage) {
        // On API 26+ the channel must exist before notify; creation is skipped once it exists.
        createChannelIfNeeded();

        // Avatar'ı yuvarlak yap
        Bitmap circularAvatar = avatar != null ? getCircularBitmap(avatar) : null;

        // Gönderen Person
        Person.Builder senderPersonBuilder = new Person.Builder().setName(senderName);
        if (circularAvatar != null) {
            senderPersonBuilder.setIcon(IconCompat.createWithBitmap(circularAvatar));
        }
        Person senderPerson = senderPersonBuilder.build();

        // MessagingStyle holder
        MessagingStyleHolder holder = activeChats.get(threadId);
        // The first message of a thread creates its style, with "Sen" as the local user and the
        // sender's name as the title. Later messages append to it until clearChatThread removes
        // it.
        if (holder == null) {
            holder = new MessagingStyleHolder();
            Person me = new Person.Builder().setName("Sen").build();
            holder.style = new NotificationCompat.MessagingStyle(me);
            holder.style.setConversationTitle(senderName);
            holder.style.setGroupConversation(false);
            activeChats.put(threadId, holder);
        }
        holder.style.addMessage(messageBody, System.currentTimeMillis(), senderPerson);

        // Notification ID
        Integer notifId = notificationIds.get(threadId);
        // The id is kept after clearChatThread, so a reopened thread reuses it and replaces its
        // notification rather than adding another.
        if (notifId == null) {
            notifId = nextNotificationId++;
            notificationIds.put(threadId, notifId);
        }

        // Tıklanınca sohbet ekranı açılır
        Intent intent = new Intent(this, ChatActivity.class);
        // The extras name the sender as receiver, so a tap opens the chat with them;
        // FLAG_UPDATE_CURRENT refreshes these extras on the existing PendingIntent.
        intent.putExtra("receiver_id",   senderId);
        intent.putExtra("receiver_name", senderName);
        if (senderPfp != null) intent.putExtra("receiver_avatar", senderPfp);
        // CLEAR_TOP with SINGLE_TOP reuses a ChatActivity already at the top instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, hence the check.
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, intent, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (avatar != null) builder.setLargeIcon(getCircularBitmap(avatar));

        // An image message replaces the style for this notification only. Its text was already
        // added to the holder, so the next text notification shows it in the history.
        if (messageImage != null) {
            // Medya mesajı — BigPictureStyle göster
            NotificationCompat.BigPictureStyle bigPic = new NotificationCompat.BigPictureStyle()
                    .bigPicture(messageImage)
                    .setBigContentTitle(senderName)
                    .setSummaryText(messageBody != null && !messageBody.isEmpty() ? messageBody : "📷 Fotoğraf");
            // Hides the large icon in the expanded picture view while the collapsed view keeps the
            // avatar.
            if (circularAvatar != null) bigPic.bigLargeIcon((Bitmap) null);
            builder.setStyle(bigPic)
                    .setContentTitle(senderName)
                    .setContentText(messageBody != null && !messageBody.isEmpty() ? messageBody : "📷 Fotoğraf");
        } else {
            // Metin mesajı — MessagingStyle ile göster
            builder.setStyle(holder.style);
        }

        // A SecurityException from notify is swallowed, so the notification is simply not shown.
        try {
            NotificationManagerCompat.from(this).notify(notifId, builder.build());
        } catch (SecurityException ignored) {}
    }

    private void createChannelIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationManager nm =
                    getSystemService(android.app.NotificationManager.class);
            if (nm == null) return;
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Sohbet Bildirimleri",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Yeni mesaj bildirimleri");
                channel.enableVibration(true);
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns null for a null or empty URL, a non-200 response, any exception, or data that
     * BitmapFactory cannot decode.
     */
    private Bitmap downloadBitmap(String urlString) {
        if (urlString == null || urlString.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                return bmp;
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Center-crops to a square and masks it to a circle: a 200×100 bitmap gives size 100, left 50,
     * top 0 and source rect (50,0,150,100). SRC_IN keeps bitmap pixels only where the circle was
     * drawn. On any exception the input is returned unchanged.
     */
    private Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        try {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(output);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setAntiAlias(true);
            android.graphics.Rect rect = new android.graphics.Rect(0, 0, size, size);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
            int left = (bitmap.getWidth() - size) / 2;
            int top = (bitmap.getHeight() - size) / 2;
            android.graphics.Rect src = new android.graphics.Rect(left, top, left + size, top + size);
            canvas.drawBitmap(bitmap, src, rect, paint);
            return output;
        } catch (Exception e) {
            return bitmap;
        }
    }

    // Sohbet açıldığında çağır — bildirimi temizler
    public static void clearChatThread(Context context, String senderId) {
        // Dropping the style makes the next message start a fresh history, while the notification
        // id stays in notificationIds.
        String threadId = "chat_" + senderId;
        activeChats.remove(threadId);
        Integer notifId = notificationIds.get(threadId);
        if (notifId != null) {
            NotificationManagerCompat.from(context).cancel(notifId);
        }
    }

    /**
     * Wraps the mutable MessagingStyle so one map entry holds it across messages.
     */
    private static class MessagingStyleHolder {
        NotificationCompat.MessagingStyle style;
    }
}
