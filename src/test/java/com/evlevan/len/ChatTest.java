/*
 * Drives the chat screens end to end under Robolectric. Each case signs users up through the
 * launcher, reaches a ChatActivity by way of search, a profile and its menu, then acts on the
 * views and checks both the screen and the Firestore documents the app wrote. Messages are stored
 * in the messages collection keyed by chat_id. Each pair of users shares one conversations
 * document, whose id chatId builds from the two user ids in sorted order, so either side computes
 * the same id. Screens are closed with leave before another user signs in, and asynchronous work
 * is settled with idle or waitUntil before each assertion.
 */
package com.evlevan.len;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    /**
     * The second user writes to the first. The case then checks the unread counter and the grey
     * tick, the first user's inbox order, an avatar that loads only after its late upload, marking
     * as seen on open and on resume, and the live list winning over the cache. Last, it checks
     * that the sender's tick turns green.
     */
    @Test
    public void textReachesTheInboxNewestFirstAndOpeningMarksItSeen() throws Exception {
        signUp("Ayse");
        String a = FirebaseAuth.getInstance().getUid();
        String b = switchToNewUser("Bora");
        ChatActivity chat = chatWith("Ayse");
        // Sending with an empty input writes nothing, so the chat's message list is still empty
        // afterwards.
        click(chat, R.id.btnSend);
        assertTrue(messages(a, b).isEmpty());
        send(chat, "Merhaba");
        assertEquals(false, messages(a, b).get(0).getBoolean("is_seen"));
        assertEquals("Merhaba", conversation(a, b).getString("last_message"));
        // The counter is kept per recipient in a field named unread_ plus the recipient's id, here
        // the first user's id, so one unseen message makes it 1.
        assertEquals(1L, (long) conversation(a, b).getLong("unread_" + a));
        TextView tick = row(chat, 0).findViewById(R.id.tvSeenStatus);
        // Before the recipient has seen the message, the sender gets the double tick in grey.
        assertEquals("✓✓", tick.getText().toString());
        assertEquals(Color.GRAY, tick.getCurrentTextColor());
        // Bora's avatar gets its address in Storage, but its upload comes later.
        StorageReference avatar = FirebaseStorage.getInstance("gs://example-project.firebasestorage.app").getReference().child("avatars/bora.jpg");
        // jpeg writes a 40 × 30 JPEG into the cache directory; the same bytes are uploaded here
        // and again later.
        byte[] photo = Files.readAllBytes(jpeg(chat.getCacheDir()).toPath());
        UploadTask upload = avatar.putBytes(photo);
        waitUntil(upload::isComplete);
        String avatarUrl = avatar.getDownloadUrl().getResult().toString();
        // The download address is read before the object is deleted, so the user document points
        // at an address that cannot load until the bytes are uploaded a second time.
        avatar.delete();
        db.collection("users").document(b).update("avatar_url", avatarUrl);
        leave(chat);
        // A third user writes to the first, so the first user's inbox holds two conversations.
        String c = switchToNewUser("Cem");
        ChatActivity cem = chatWith("Ayse");
        send(cem, "Selam");
        leave(cem);

        Activity inbox = LoginTest.openFromNav(signIn("Ayse"), R.id.btnNavMessages);
        RecyclerView list = inbox.findViewById(R.id.rvConversations);
        // The inbox is ordered newest first, so the third user's later message is row 0 and the
        // second user's is row 1. The wait also covers the names, which are filled in
        // asynchronously.
        waitUntil(() -> list.getChildCount() == 2 && "Bora".equals(text(list.getChildAt(1), R.id.tvUsername)));
        assertEquals("Cem", text(list.getChildAt(0), R.id.tvUsername));
        View bora = list.getChildAt(1);
        assertEquals("Merhaba", text(bora, R.id.tvLastMessage));
        assertEquals("1", text(bora, R.id.tvUnreadCount));
        assertEquals(View.VISIBLE, bora.findViewById(R.id.tvTime).getVisibility());
        // OR-ing 0xFF000000 forces the alpha byte to opaque, so the expected level-0 colour
        // compares equal to the colour the TextView reports.
        assertEquals(LenPointLevel.getColor(0) | 0xFF000000, ((TextView) bora.findViewById(R.id.tvUsername)).getCurrentTextColor());
        // The avatar could not load yet; after its upload the next change of the list shows it.
        waitUntil(() -> list.getChildAt(1).findViewById(R.id.imgProfile).getTag() == null);
        // Uploading the same bytes to the same path makes the stored avatar address valid again.
        UploadTask uploaded = avatar.putBytes(photo);
        waitUntil(uploaded::isComplete);
        // Changing the other conversation changes the list, and that change is what lets row 1
        // load its avatar again. A bitmap width of 40 confirms that the uploaded photo is the one
        // shown.
        db.collection("conversations").document(chatId(a, c)).update("last_message", "Selam!");
        waitUntil(() -> {
            ImageView shown = list.getChildAt(1).findViewById(R.id.imgProfile);
            return avatarUrl.equals(shown.getTag()) && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40;
        });

        // The row is read again because the earlier reference may no longer be the view bound at
        // position 1.
        bora = list.getChildAt(1);
        bora.performClick();
        ChatActivity opened = (ChatActivity) follow(inbox);
        assertEquals("Bora", text(opened.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("Merhaba", text(row(opened, 0), R.id.tvMessageContent));
        // Opening the chat resets the reader's unread counter to 0 and marks the message as seen.
        assertEquals(0L, (long) conversation(a, b).getLong("unread_" + a));
        assertEquals(true, messages(a, b).get(0).getBoolean("is_seen"));
        // A message that comes while the chat is in the background stays unseen until it shows again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opened);
        // This copies the first message's fields under a new id with is_seen reset, so it acts as
        // a message that arrives while the chat is paused.
        Map<String, Object> late = new HashMap<>(messages(a, b).get(0).getData());
        late.put("is_seen", false);
        db.collection("messages").document("late").set(late);
        idle();
        // The message stays unseen while the chat is paused and is marked seen once the chat
        // resumes.
        assertEquals(false, doc("messages/late").getBoolean("is_seen"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(opened);
        idle();
        assertEquals(true, doc("messages/late").getBoolean("is_seen"));
        leave(opened);

        // Opened again, the inbox keeps the live list over the cache of the last visit.
        leave(inbox);
        // This write happens while no inbox is open, so only the next inbox's live listener can
        // bring the new text in; the cache from the last visit still holds the old one.
        db.collection("conversations").document(chatId(a, b)).update("last_message", "Yeni");
        Activity again = LoginTest.openFromNav(Start.launch(), R.id.btnNavMessages);
        SharedPreferences cache = again.getSharedPreferences("messages_cache", 0);
        // The inbox keeps its list in the messages_cache preferences under conv_list_ plus the
        // user id. The wait ends when that stored copy carries the new text, and the row must then
        // show it as well.
        waitUntil(() -> cache.getString("conv_list_" + a, "").contains("Yeni"));
        idle();
        assertEquals("Yeni", text(((RecyclerView) again.findViewById(R.id.rvConversations)).getChildAt(1), R.id.tvLastMessage));
        leave(again);

        signIn("Bora");
        tick = row(chatWith("Ayse"), 0).findViewById(R.id.tvSeenStatus);
        assertEquals("✓✓", tick.getText().toString());
        // After the recipient has seen the message, the sender's double tick is drawn in this
        // green.
        assertEquals(Color.parseColor("#00ff7f"), tick.getCurrentTextColor());
    }

    /**
     * Covers a failed pick, a gallery photo sent as a reply, the full-screen viewer, a camera
     * shot, and a photo deleted while it uploads. The default handler catches exceptions from any
     * thread, so the final assertNull fails if a background thread threw.
     */
    @Test
    public void photosFromGalleryAndCameraAreUploadedAndKeepTheirReply() throws Exception {
        // On a device an exception left uncaught on any thread (ImageLoader's workers too) ends the app.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // shown holds the gallery upload's reads until the row has displayed the photo. held keeps
        // a later upload pending so it can be deleted partway through. The finally block releases
        // both, so no worker thread stays blocked after a failure.
        CountDownLatch shown = new CountDownLatch(1), held = new CountDownLatch(1);
        try {
            signUp("Ayse");
            String a = FirebaseAuth.getInstance().getUid();
            String b = switchToNewUser("Bora");
            ChatActivity chat = chatWith("Ayse");
            send(chat, "Bak");
            // A file Uri that does not exist makes the upload fail. A toast with the failure text
            // appears, no row is added, and the unread counter stays at 1.
            pick(chat, Uri.fromFile(new File(chat.getCacheDir(), "missing.jpg")));
            waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Yükleme başarısız"));
            assertEquals(1, ((RecyclerView) chat.findViewById(R.id.rvMessages)).getAdapter().getItemCount());
            assertEquals(1L, (long) conversation(a, b).getLong("unread_" + a));

            // A swipe of about 130 px to the right on the text row opens the reply bar for it.
            swipe(row(chat, 0));
            assertEquals(View.VISIBLE, chat.findViewById(R.id.replyLayout).getVisibility());
            assertEquals("Bora", text(chat.getWindow().getDecorView(), R.id.tvReplyNamePreview));

            // The gallery answers with a content: Uri; the upload's reads of it wait until the row shows the photo.
            Uri picked = Uri.parse("content://media/external/images/media/7");
            byte[] jpeg = Files.readAllBytes(jpeg(chat.getCacheDir()).toPath());
            shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picked, () -> {
                // Reads whose stack includes ImageLoader return at once, so the row can show the
                // preview. Any other read, which is the upload, waits on shown.
                boolean imageLoader = Arrays.stream(Thread.currentThread().getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(ImageLoader.class.getName()));
                try {
                    if (!imageLoader) shown.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return new ByteArrayInputStream(jpeg);
            });
            pick(chat, picked);
            // Picking hides the reply bar, yet the reply fields still reach the stored photo
            // message below.
            assertEquals(View.GONE, chat.findViewById(R.id.replyLayout).getVisibility());
            ImageView preview = row(chat, 1).findViewById(R.id.imgMessage);
            waitUntil(() -> preview.getDrawable() != null);
            // While the upload is blocked only the text message is stored, so the photo row on
            // screen is a local pending one.
            assertEquals(1, messages(a, b).size());
            shown.countDown();
            waitUntil(() -> messages(a, b).size() == 2 && messages(a, b).get(1).getString("image_url") != null);
            DocumentSnapshot photo = messages(a, b).get(1);
            // The address must be a download URL under chat_images/ with a file name that starts
            // with chat_img_ and ends in .jpg.
            assertTrue(photo.getString("image_url").matches("http://127\\.0\\.0\\.1:\\d+/.*/chat_images/chat_img_.*\\.jpg"));
            assertEquals(messages(a, b).get(0).getId(), photo.getString("reply_id"));
            assertEquals("Bora", photo.getString("reply_sender"));
            assertEquals("Bak", photo.getString("reply_content"));
            assertEquals("Bak", text(row(chat, 1), R.id.tvReplyContent));
            // For a photo, last_message holds a fixed label in place of any content, and the
            // unread counter rises to 2.
            assertEquals("Fotoğraf", conversation(a, b).getString("last_message"));
            assertEquals(2L, (long) conversation(a, b).getLong("unread_" + a));

            // Tapping the photo opens a dialog that contains a ZoomableImageView.
            row(chat, 1).findViewById(R.id.imgMessage).performClick();
            Dialog full = ShadowDialog.getLatestDialog();
            assertTrue(full.isShowing());
            assertTrue(first(full.getWindow().getDecorView(), ZoomableImageView.class) != null);
            full.dismiss();

            // A resolvable camera activity is registered so the app finds a handler for
            // ACTION_IMAGE_CAPTURE. The camera button first asks for the CAMERA permission, which
            // the test grants and answers by calling onRequestPermissionsResult itself.
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera";
            camera.activityInfo.name = "camera.Camera";
            shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            click(chat, R.id.btnCamera);
            ShadowActivity.PermissionsRequest ask = shadowOf(chat).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
            File dir = chat.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
            // The app has already created a JPEG_ file in the pictures directory for the camera to
            // fill. Renaming a fresh JPEG onto it plays the camera's part before the result is
            // delivered.
            jpeg(dir).renameTo(dir.listFiles((d, n) -> n.startsWith("JPEG_"))[0]);
            shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
            waitUntil(() -> messages(a, b).size() == 3 && messages(a, b).get(2).getString("image_url") != null);
            assertEquals(3L, (long) conversation(a, b).getLong("unread_" + a));

            // A photo deleted while it uploads leaves at once and is not sent.
            Uri later = Uri.parse("content://media/external/images/media/8");
            shadowOf(chat.getContentResolver()).registerInputStreamSupplier(later, () -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return new ByteArrayInputStream(jpeg);
            });
            // Reads of this Uri block on held, so the upload is still pending when its row at
            // position 3 is long-pressed and deleted.
            pick(chat, later);
            longPress(row(chat, 3));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The row leaves the list at once, without waiting for the upload to end.
            assertEquals(3, ((RecyclerView) chat.findViewById(R.id.rvMessages)).getAdapter().getItemCount());
            held.countDown();
            // After the upload is released, the main looper is idled for two seconds. The message
            // count staying at 3 shows that nothing was sent, and the crash slot shows that no
            // thread threw.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) idle();
            assertEquals(3, messages(a, b).size());
            assertNull(crash[0]);
        } finally {
            shown.countDown();
            held.countDown();
            // The previous default handler is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * StopFails replaces Robolectric's MediaRecorder shadow for this case only, so its last step
     * can make stop() throw.
     */
    @Test
    @Config(shadows = StopFails.class)
    public void voiceMessageIsRecordedCancelledOrSentAndPlays() throws Exception {
        signUp("Ayse");
        String a = FirebaseAuth.getInstance().getUid();
        String b = switchToNewUser("Bora");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = chatWith("Ayse");
        // Robolectric's recorder writes no file: the test writes the recording where the app asked for it.
        File recording = new File(chat.getExternalCacheDir(), "re_temp.m4a");
        // The voice button shows the recording panel. Deleting the recording hides the panel and
        // removes the file the test wrote.
        click(chat, R.id.btnVoice);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.recordingPanel).getVisibility());
        Files.write(recording.toPath(), new byte[64]);
        click(chat, R.id.btnDeleteRecord);
        assertEquals(View.GONE, chat.findViewById(R.id.recordingPanel).getVisibility());
        assertFalse(recording.exists());

        click(chat, R.id.btnVoice);
        Files.write(recording.toPath(), new byte[64]);
        // Sending uploads the m4a file and stores its download URL as audio_url; last_message gets
        // the voice-message label.
        click(chat, R.id.btnSendRecord);
        waitUntil(() -> messages(a, b).size() == 1 && messages(a, b).get(0).getString("audio_url").startsWith("http"));
        assertTrue(messages(a, b).get(0).getString("audio_url").matches(".*/chat_images/chat_audio_.*\\.m4a"));
        assertEquals("Sesli Mesaj", conversation(a, b).getString("last_message"));
        assertEquals(1L, (long) conversation(a, b).getLong("unread_" + a));

        // Every source reports a duration of 3000 ms, so the seek bar's max is 3000. After 1.1 s
        // of looper time the label reads 0:01 and the icon shows pause; after 3.6 s playback has
        // ended, the icon is back to play and the label shows 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = row(chat, 0);
        ImageButton play = row.findViewById(R.id.btnPlayAudio);
        play.performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(3000, ((android.widget.SeekBar) row.findViewById(R.id.audioSeekBar)).getMax());
        assertEquals("0:01", text(row, R.id.tvAudioDuration));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("0:03", text(row, R.id.tvAudioDuration));

        // A recording too short to stop still frees the recorder.
        StopFails.next = true;
        // With stop() set to fail, sending must still release the recorder; failed holds the
        // shadow whose stop threw.
        click(chat, R.id.btnVoice);
        click(chat, R.id.btnSendRecord);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopFails.failed.getState());
    }

    /** Robolectric's recorder, whose next stop() fails as a device's does when nothing was recorded. */
    @Implements(MediaRecorder.class)
    public static class StopFails extends ShadowMediaRecorder {
        /**
         * Static, so the flag set by the test reaches the shadow of whichever recorder the app
         * creates next.
         */
        static boolean next;
        static StopFails failed;

        @Implementation
        protected void stop() {
            // Only the first stop() after next is set throws. The flag is cleared first, so any
            // later stop runs normally.
            if (!next) { super.stop(); return; }
            next = false;
            failed = this;
            throw new IllegalStateException("stop failed");
        }
    }

    /**
     * On the other user's message, the long-press menu hides edit and delete but offers reactions
     * and reply. On the user's own message it also offers edit and delete.
     */
    @Test
    public void longPressReactsRepliesEditsAndDeletes() {
        signUp("Bora");
        String b = FirebaseAuth.getInstance().getUid();
        String a = switchToNewUser("Ayse");
        ChatActivity ayse = chatWith("Bora");
        send(ayse, "Selam");
        leave(ayse);
        signIn("Bora");
        ChatActivity chat = chatWith("Ayse");
        send(chat, "Naber");

        longPress(row(chat, 0));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, menu.findViewById(R.id.btnOptionEdit).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnOptionDelete).getVisibility());
        ((ViewGroup) menu.findViewById(R.id.emojiRow)).getChildAt(4).performClick();
        idle();
        assertEquals("🔥", messages(a, b).get(0).getString("reaction"));
        assertEquals("🔥", text(row(chat, 0), R.id.tvMessageReaction));

        longPress(row(chat, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionReply).performClick();
        assertEquals("Ayse", text(chat.getWindow().getDecorView(), R.id.tvReplyNamePreview));
        send(chat, "İyi");
        // message finds the stored message by its content; the reply carries the quoted sender and
        // text.
        DocumentSnapshot reply = message(a, b, "İyi");
        assertEquals("Ayse", reply.getString("reply_sender"));
        assertEquals("Selam", reply.getString("reply_content"));
        assertEquals("Selam", text(row(chat, 2), R.id.tvReplyContent));

        // Row 1 is the current user's own message, so edit and delete are available on it.
        longPress(row(chat, 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionEdit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        first(edit.getWindow().getDecorView(), EditText.class).setText("Naber?");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(message(a, b, "Naber?") != null);
        assertEquals("Naber?", text(row(chat, 1), R.id.tvMessageContent));

        longPress(row(chat, 1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the delete, only the greeting and the reply remain, both in Firestore and in the
        // adapter.
        assertEquals(2, messages(a, b).size());
        assertNull(message(a, b, "Naber?"));
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.rvMessages)).getAdapter().getItemCount());
    }

    /**
     * The header reads online at first, reports typing from the other side's typing_ flag, then
     * shows the last-seen text, and only the offline status once last seen is hidden.
     */
    @Test
    public void headerShowsTypingOnlineLastSeenOrOffline() {
        signUp("Ayse");
        String a = FirebaseAuth.getInstance().getUid();
        String b = switchToNewUser("Bora");
        ChatActivity chat = chatWith("Ayse");
        TextView status = chat.findViewById(R.id.tvStatus);
        assertEquals("Çevrimiçi", status.getText().toString());

        // Typing sets typing_ plus the typist's id to true. Three seconds of looper time with no
        // more input set it back to false.
        type(chat, R.id.etMessage, "Sel");
        assertEquals(true, conversation(a, b).getBoolean("typing_" + b));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(false, conversation(a, b).getBoolean("typing_" + b));

        // Ayse's device, as the chat and GlobalApplication write it.
        db.collection("conversations").document(chatId(a, b)).set(Collections.singletonMap("typing_" + a, true), SetOptions.merge());
        idle();
        assertEquals("yazıyor...", status.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvTypingBottom).getVisibility());
        db.collection("conversations").document(chatId(a, b)).set(Collections.singletonMap("typing_" + a, false), SetOptions.merge());
        // Going offline with last_seen set to the server's time makes the header show the just-now
        // form of the last-seen text.
        db.collection("users").document(a).update("status", "Çevrimdışı", "last_seen", FieldValue.serverTimestamp());
        idle();
        assertEquals("Son görülme: az önce", status.getText().toString());
        // With hide_last_seen set, the header falls back to the bare offline status.
        db.collection("users").document(a).update("hide_last_seen", true);
        idle();
        assertEquals("Çevrimdışı", status.getText().toString());
    }

    /**
     * Covers the chosen chat theme's bubble colour, the confirmation shown before a link opens,
     * and the scroll-down button that returns to the newest message.
     */
    @Test
    public void linkAsksFirstScrollDownJumpsToNewestAndBubblesFollowTheme() {
        signUp("Ayse");
        switchToNewUser("Bora");
        Activity profile = LoginTest.openFromNav(Start.launch(), R.id.btnNavProfile);
        click(profile, R.id.btnSettings);
        Activity settings = follow(profile);
        // Choosing item 8 of the theme list gives the user's own bubbles the colour checked below.
        click(settings, R.id.btnChangeChatTheme);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 8, 8);
        ChatActivity chat = chatWith("Ayse");
        send(chat, "https://example.com");
        View link = row(chat, 0);
        GradientDrawable bubble = (GradientDrawable) link.findViewById(R.id.bubbleLayout).getBackground();
        assertEquals(Color.parseColor("#00bcd4"), bubble.getColor().getDefaultColor());

        View content = link.findViewById(R.id.tvMessageContent);
        int[] at = new int[2];
        content.getLocationOnScreen(at);
        // The touch lands 3 px inside the text's left edge at half its height, on the link. Down
        // and up are 50 ms apart, so it counts as a tap rather than a long press.
        float x = at[0] + 3, y = at[1] + content.getHeight() / 2f;
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bağlantıyı Aç", text(ask.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        // Nothing is started until the dialog is confirmed; confirming starts ACTION_VIEW with the
        // link.
        assertNull(shadowOf(chat).peekNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com", view.getDataString());

        // With 15 messages, the newest is at adapter position 14.
        for (int i = 1; i <= 14; i++) send(chat, "Mesaj " + i);
        RecyclerView rv = chat.findViewById(R.id.rvMessages);
        // Scrolling far up shows the button. Clicking it scrolls back to position 14, and after
        // two seconds of looper time the button is hidden again.
        rv.scrollBy(0, -100000);
        idle();
        View down = chat.findViewById(R.id.btnScrollDown);
        assertEquals(View.VISIBLE, down.getVisibility());
        down.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(14, ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(View.GONE, down.getVisibility());
    }

    // ---- the way to a chat, and reading it ----

    /** The signed-in user's way to a chat: search's accounts tab, the profile, its ⋯ menu, "send a message". */
    private static ChatActivity chatWith(String name) {
        Activity search = LoginTest.openFromNav(Start.launch(), R.id.btnNavSearch);
        click(search, R.id.tabAccounts);
        type(search, R.id.etSearch, name);
        // 400 ms of looper time lets work posted with a delay of up to that length run before the
        // first result is clicked.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        ((GridView) search.findViewById(R.id.gridResults)).performItemClick(null, 0, 0);
        Activity profile = follow(search);
        click(profile, R.id.btnMore);
        ShadowDialog.getLatestDialog().findViewById(R.id.menuSendMessage).performClick();
        return (ChatActivity) follow(profile);
    }

    private static MainActivity signIn(String name) {
        // Both the Firebase sign-out and the session logout are needed so that the launcher opens
        // the sign-in screen.
        FirebaseAuth.getInstance().signOut();
        new SessionManager(RuntimeEnvironment.getApplication()).logout();
        Activity login = Start.launch();
        type(login, R.id.etEmail, name.toLowerCase() + "@example.com");
        type(login, R.id.etPassword, "secret123");
        click(login, R.id.btnLogin);
        return (MainActivity) follow(login);
    }

    /** Closes a screen as Android does when it is left, so its listeners stop before another user signs in. */
    static void leave(Activity a) {
        // Pause, stop and destroy run in the order Android uses, which lets the screen remove its
        // listeners.
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnDestroy(a);
    }

    /** The gallery returns this file as the picked photo. */
    private static void pick(ChatActivity chat, Uri photo) {
        // The attach button starts an activity for a result, and the test answers that request
        // with the given Uri.
        click(chat, R.id.btnAttach);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static void send(ChatActivity chat, String text) {
        type(chat, R.id.etMessage, text);
        click(chat, R.id.btnSend);
    }

    private static View row(ChatActivity chat, int position) {
        // Idling first lets pending adapter updates lay out. The holder exists only for a row that
        // is laid out.
        idle();
        return ((RecyclerView) chat.findViewById(R.id.rvMessages)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void longPress(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // 600 ms of looper time between down and up lets the long-press callback fire before the
        // release.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void swipe(View row) {
        // This moves 130 px to the right with a 2 px vertical drift over 100 ms.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 140, 12, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 140, 12, 0));
        idle();
    }

    static String chatId(String x, String y) {
        // For example, ids "b1" and "a9" both give "a9_b1", whichever order they are passed in.
        return x.compareTo(y) < 0 ? x + "_" + y : y + "_" + x;
    }

    private DocumentSnapshot conversation(String x, String y) {
        return doc("conversations/" + chatId(x, y));
    }

    /** The chat's stored messages, oldest first. */
    private List<DocumentSnapshot> messages(String x, String y) {
        // Ordering by created_at gives the oldest first, so index 0 is the first message sent.
        return db.collection("messages").whereEqualTo("chat_id", chatId(x, y)).orderBy("created_at").get().getResult().getDocuments();
    }

    private DocumentSnapshot message(String x, String y, String content) {
        // Returns the first message with exactly this content, or null if there is none.
        for (DocumentSnapshot d : messages(x, y)) if (content.equals(d.getString("content"))) return d;
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        // This is a depth-first search that checks each view before its children, so the outermost
        // match wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static File jpeg(File dir) throws Exception {
        // Each call overwrites photo.jpg in the given directory with a 40 × 30 image at JPEG
        // quality 90.
        File f = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
