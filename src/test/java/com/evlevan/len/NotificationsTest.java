/*
 * Checks how ChatMessagingService turns incoming chat pushes into notifications. It keeps one
 * notification per sender, adds each message to it as a line, uses a big-picture layout for photo
 * messages, posts nothing for the signed-in user's own messages, and clears a sender's
 * notification while that chat is shown. receive builds the push payload. notification finds a
 * sender's notification by the receiver_id extra of its tap intent.
 */
package com.evlevan.len;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {

    @Test
    public void oneNotificationPerSenderThreadAndOpeningTheChatClearsIt() {
        signUp("Ayse");
        String a = FirebaseAuth.getInstance().getUid();
        String c = switchToNewUser("Cem");
        // Three accounts exist, and the last one created, b, is the signed-in user receiving the
        // pushes.
        String b = switchToNewUser("Bora");
        ChatMessagingService service = Robolectric.buildService(ChatMessagingService.class).create().get();
        // A new token is stored on the signed-in user's document.
        service.onNewToken("token-1");
        assertEquals("token-1", doc("users/" + b).getString("fcmToken"));

        // A push from the signed-in user's own id posts nothing, so the total checked below counts
        // only a's and c's notifications.
        receive(service, b, "Bora", "Kendime not", null);
        receive(service, a, "Ayse", "Selam", null);
        // A second message from the same sender adds a line to the one notification rather than
        // posting another, so the line count goes from 1 to 2.
        waitUntil(() -> lines(a) == 1);
        receive(service, a, "Ayse", "Naber", null);
        waitUntil(() -> lines(a) == 2);
        // A photo message with empty text gets the big-picture template.
        receive(service, c, "Cem", "", photoUrl());
        waitUntil(() -> notification(c) != null);
        assertEquals(2, notifications().getAllNotifications().size());
        assertEquals(Notification.BigPictureStyle.class.getName(), notification(c).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Naber", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification(a))
                .getMessages().get(1).getText().toString());

        // The tap intent opens the chat with a, and showing that chat removes a's notification.
        ChatActivity chat = (ChatActivity) open(shadowOf(notification(a).contentIntent).getSavedIntent());
        assertEquals("Ayse", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        assertNull(notification(a));
        // A message arriving while a's chat is resumed posts nothing. After a pause the next one
        // posts a notification with one line, not three.
        receive(service, a, "Ayse", "Orada mısın?", null);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        receive(service, a, "Ayse", "Cevap ver", null);
        waitUntil(() -> lines(a) == 1);
        // Resuming the chat clears a's notification again, while c's notification stays.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        assertNull(notification(a));
        assertTrue(notification(c) != null);

        // Cem's notification, tapped while Ayse's chat is on top, opens Cem's chat in its place.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(chat, shadowOf(notification(c).contentIntent).getSavedIntent());
        // The current chat finishes and the chat with c is the activity it started.
        assertTrue(chat.isFinishing());
        ChatActivity cem = (ChatActivity) follow(chat);
        assertEquals("Cem", ((TextView) cem.findViewById(R.id.tvTitle)).getText().toString());
    }

    private static void receive(ChatMessagingService service, String senderId, String name, String text, String imageUrl) {
        Bundle data = new Bundle();
        data.putString("sender_id", senderId);
        data.putString("sender_name", name);
        data.putString("message", text);
        // image_url is put into the payload only for photo messages.
        if (imageUrl != null) data.putString("image_url", imageUrl);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** A picture in Storage, as a photo message leaves it. */
    private static String photoUrl() {
        // A small bitmap is encoded as JPEG and uploaded to Storage. The method waits for the
        // upload, so the returned download URL points at a real object.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        StorageReference ref = FirebaseStorage.getInstance("gs://len").getReference().child("chat_images/p.jpg");
        UploadTask upload = ref.putBytes(jpeg.toByteArray());
        waitUntil(upload::isComplete);
        return ref.getDownloadUrl().getResult().toString();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification whose tap opens the chat with this user. */
    private static Notification notification(String userId) {
        for (Notification n : notifications().getAllNotifications()) {
            // The tap intent of each notification carries the other user's id as receiver_id, so
            // that extra matches the sender.
            if (userId.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("receiver_id"))) return n;
        }
        return null;
    }

    private static int lines(String userId) {
        Notification n = notification(userId);
        // A sender with no notification counts as zero lines.
        return n == null ? 0 : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages().size();
    }
}
