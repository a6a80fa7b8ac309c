/*
 * Drives the post card's menu and the screens around posts: deleting, reporting, blocking,
 * moderation votes, appeals from the profile, the detail and profile feeds, sharing, and the app
 * update dialog. Each test seeds posts with writePost and users with signUpUid or switchToNewUser,
 * then launches the app so the feed reads the seeded data. menu opens a card's popup and returns
 * its titles, pick fires one item by title, and confirm answers the dialog that follows. cardCount
 * calls idle before reading the adapter, so counts read through it follow settled writes.
 */
package com.evlevan.len;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evlevan.len.CommentsTest.card;
import static com.evlevan.len.CommentsTest.row;
import static com.evlevan.len.CommentsTest.signUpUid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostScreensTest extends AppTest {

    // ---- the card's menu ----

    @Test
    public void ownerDeletesOwnPostAndAdminAnyPost() {
        String ali = signUpUid("Ali");
        String alis = writePost(ali, "Ali", "Ali'nin");
        String veli = switchToNewUser("Veli");
        // The admin role is set both in the user document and in SessionManager before the launch.
        db.collection("users").document(veli).update("role", "admin");
        new SessionManager(RuntimeEnvironment.getApplication()).saveRole("admin");
        String velis = writePost(veli, "Veli", "Veli'nin");
        MainActivity main = (MainActivity) Start.launch();

        // On the admin's own post the menu holds only the delete item. On another user's post it
        // holds five items, including delete, so the admin can also delete that post.
        assertEquals(Arrays.asList("Sil"), menu(card(main, cardWith(main, "Veli'nin"))));
        pick("Sil");
        confirm();
        assertFalse(doc("posts/" + velis).exists());
        // Deleting one of two posts leaves one card.
        assertEquals(1, cardCount(main));

        assertEquals(5, menu(card(main, 0)).size());
        pick("Sil");
        confirm();
        assertFalse(doc("posts/" + alis).exists());
        assertEquals(0, cardCount(main));
    }

    @Test
    public void reportAPost() {
        String post = writePost(signUpUid("Ali"), "Ali", "Merhaba");
        String veli = switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();
        menu(card(main, 0));
        pick("Şikayet Et");
        // The first reason in the list is chosen. The report document is keyed by post id, "_" and
        // reporter uid.
        alert().getListView().performItemClick(null, 0, 0);
        idle();
        DocumentSnapshot report = doc("reports/" + post + "_" + veli);
        assertEquals("pending", report.getString("status"));
        assertEquals("Spam veya yanıltıcı", report.getString("reason"));
        assertNotNull(report.getTimestamp("created_at"));
    }

    @Test
    public void blockingTheUploaderTakesTheirCardsOffTheFeed() {
        String ali = signUpUid("Ali");
        writePost(ali, "Ali", "bir");
        writePost(ali, "Ali", "iki");
        // The third post belongs to an uploader id that has no account.
        writePost("cem", "Cem", "Cem'in");
        String veli = switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();
        assertEquals(3, cardCount(main));

        menu(card(main, cardWith(main, "bir")));
        pick("Bu kullanıcıyı engelle");
        confirm();
        assertEquals(ali, doc("blocks/" + veli + "_" + ali).getString("blocked_id"));
        // Blocking one uploader removes both of their cards, so 3 cards become 1. This still holds
        // after navigating home again, and the remaining card is the other uploader's.
        assertEquals(1, cardCount(main));
        click(main, R.id.btnNavHome);
        assertEquals(1, cardCount(main));
        assertEquals(0, cardWith(main, "Cem'in"));
    }

    @Test
    public void voteToRemoveThenToKeep() {
        String post = writePost(signUpUid("Ali"), "Ali", "Merhaba");
        String veli = switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();
        menu(card(main, 0));
        pick("Kaldırılması için oy ver");
        // Picking the first reason writes a remove vote with that reason.
        alert().getListView().performItemClick(null, 0, 0);
        idle();
        DocumentSnapshot vote = doc("moderation_votes/" + post + "_" + veli);
        assertEquals("remove", vote.getString("vote"));
        assertEquals("Spam", vote.getString("reason"));

        menu(card(main, 0));
        // A keep vote needs only a confirmation. It overwrites the same document, keyed by post
        // id, "_" and voter uid, and leaves no reason.
        pick("Korunması için oy ver");
        confirm();
        vote = doc("moderation_votes/" + post + "_" + veli);
        assertEquals("keep", vote.getString("vote"));
        assertNull(vote.getString("reason"));
    }

    @Test
    public void ownerAppealsARemovedPostFromTheProfile() {
        String ali = signUpUid("Ali");
        String post = writePost(ali, "Ali", "Merhaba");
        // The post is marked removed by a community vote, so the profile row offers an appeal.
        db.collection("posts").document(post).update("status", "removed", "removal_reason", "community_vote");
        Activity profile = LoginTest.openFromNav((MainActivity) Start.launch(), R.id.btnNavProfile);
        RecyclerView rv = profile.findViewById(R.id.rvMyPosts);
        row(rv, 0).findViewById(R.id.btnAppeal).performClick();
        confirm();
        assertEquals("pending", doc("appeals/" + post + "_" + ali).getString("status"));
        assertEquals("pending", doc("posts/" + post).getString("appealStatus"));
        // One confirmed tap writes a pending appeal, sets appealStatus on the post and hides the
        // button at once.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.btnAppeal).getVisibility());

        // After a resume the row shows the pending-appeal status label.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        TextView status = row(rv, 0).findViewById(R.id.tvAppealStatus);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("⏳ İtirazın inceleniyor", status.getText().toString());
    }

    // ---- other screens ----

    @Test
    public void detailShowsThePostAndARemovedOneOnlyToItsOwner() {
        String post = writePost(signUpUid("Ali"), "Ali", "Merhaba");
        db.collection("posts").document(post).update("description", "uzun yazı");
        MainActivity main = (MainActivity) Start.launch();
        card(main, 0).findViewById(R.id.tvDescription).performClick();
        // Tapping the description starts the detail intent, which is reopened three times below.
        Intent detail = Start.nextStarted(main);
        assertEquals("Merhaba", title(row(open(detail).findViewById(R.id.rvPostDetail), 0)));

        db.collection("posts").document(post).update("status", "removed");
        // Once the post is removed, its owner still sees it with the removed overlay, while
        // another user gets the not-found view.
        Activity own = open(detail);
        assertEquals(View.VISIBLE, row(own.findViewById(R.id.rvPostDetail), 0).findViewById(R.id.layoutRemovedOverlay).getVisibility());
        switchToNewUser("Veli");
        assertEquals(View.VISIBLE, open(detail).findViewById(R.id.tvNotFound).getVisibility());
    }

    @Test
    public void profileFeedShowsTheUploadersApprovedPostsAtTheChosenOne() {
        String ali = signUpUid("Ali");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ids.add(writePost(ali, "Ali", "p" + i));
            // Each post gets created_at 1700000000 + i seconds, which gives a fixed order. p0 is
            // removed and another uploader's post is added, which leaves seven approved posts from
            // this uploader.
            db.collection("posts").document(ids.get(i)).update("created_at", new Timestamp(1700000000L + i, 0));
        }
        db.collection("posts").document(ids.get(0)).update("status", "removed");
        writePost("cem", "Cem", "Cem'in");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileFeedActivity.class)
                .putExtra("uploader_name", "Ali").putExtra("clicked_position", 3);
        // Index 3 among p1 to p7 is p4 whether the list runs oldest or newest first, so the first
        // check shows that clicked_position is used. With target_post_id added, p5 is shown even
        // though clicked_position is still 3.
        assertEquals("p4", firstShown(open(intent), 7));
        assertEquals("p5", firstShown(open(intent.putExtra("target_post_id", ids.get(5))), 7));
    }

    @Test
    public void shareSendsThePostToAFollowedUserOrOutside() {
        String ali = signUpUid("Ali");
        String cem = switchToNewUser("Cem");
        String post = writePost(ali, "Ali", "Merhaba");
        String veli = switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();
        openShare(main);
        // With nobody followed, a toast reports it.
        assertEquals("Henüz kimseyi takip etmiyorsun.", ShadowToast.getTextOfLatestToast());
        for (String uid : new String[]{ali, cem}) {
            Map<String, Object> f = new HashMap<>();
            f.put("follower_id", veli);
            f.put("following_id", uid);
            f.put("timestamp", FieldValue.serverTimestamp());
            // Follow documents are keyed by follower uid, "_" and followed uid.
            db.collection("follows").document(veli + "_" + uid).set(f);
        }
        Activity share = openShare(main);
        ListView list = share.findViewById(R.id.listUsers);
        assertEquals(2, list.getAdapter().getCount());
        // The search "CE" narrows the two followed users to the one named Cem, ignoring case.
        type(share, R.id.etSearchUser, "CE");
        // The row view exists only after layout, so the list is measured and laid out before
        // counting children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.btnSendPost).performClick();
        idle();
        // The chat id joins the two uids in string order, so both users get the same id. u1_name
        // is then the name of the smaller uid.
        String chat = veli.compareTo(cem) < 0 ? veli + "_" + cem : cem + "_" + veli;
        DocumentSnapshot msg = db.collection("messages").whereEqualTo("chat_id", chat).get().getResult().getDocuments().get(0);
        assertEquals(post, msg.getString("shared_post_id"));
        assertEquals(cem, msg.getString("receiver_id"));
        DocumentSnapshot conv = doc("conversations/" + chat);
        assertEquals("GÖNDERİ PAYLAŞILDI: Merhaba", conv.getString("last_message"));
        assertEquals(veli.compareTo(cem) < 0 ? "Veli" : "Cem", conv.getString("u1_name"));

        click(share, R.id.btnExternalShare);
        // External sharing starts an activity whose EXTRA_INTENT is an ACTION_SEND carrying the
        // title and the uploader's name.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Bak ne buldum: Merhaba\n\n@Ali tarafından paylaşıldı.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareListsEveryFollowedUserPastThirty() {
        String veli = signUpUid("Veli");
        writePost(veli, "Veli", "Merhaba");
        // Thirty-one followed users, one more than thirty, must all be listed.
        for (int i = 0; i < 31; i++) {
            db.collection("users").document("u" + i).set(java.util.Collections.singletonMap("username", "U" + i));
            Map<String, Object> f = new HashMap<>();
            f.put("follower_id", veli);
            f.put("following_id", "u" + i);
            db.collection("follows").document(veli + "_u" + i).set(f);
        }
        Activity share = openShare((MainActivity) Start.launch());
        assertEquals(31, ((ListView) share.findViewById(R.id.listUsers)).getAdapter().getCount());
    }

    /** The app settings name an update of this version; Ali signs up, which starts the app once. */
    private void offerUpdate(int latestVersion) {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("latest_version", latestVersion);
        cfg.put("update_url", "http://127.0.0.1:9/len.apk");
        db.collection("config").document("app_settings").set(cfg);
        // signUp starts the app once with these settings in place.
        signUp("Ali");
    }

    @Test
    public void newerVersionOffersTheUpdateAndAForcedOneDownloadsAndInstalls() {
        offerUpdate(1);
        // With latest_version 1 no dialog is shown, while 2 offers the update below.
        assertNull(ShadowDialog.getLatestDialog());

        db.collection("config").document("app_settings").update("latest_version", 2);
        Start.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnUpdateLater).getVisibility());
        // A non-forced update offers a later button, which closes the dialog.
        dialog.findViewById(R.id.btnUpdateLater).performClick();
        assertFalse(dialog.isShowing());

        db.collection("config").document("app_settings").update("is_force_update", true);
        MainActivity main = (MainActivity) Start.launch();
        dialog = ShadowDialog.getLatestDialog();
        // Forcing the update hides the later button and makes the dialog non-cancelable.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnUpdateLater).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // The update now button enqueues one download whose destination file ends in update.apk.
        dialog.findViewById(R.id.btnUpdateNow).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor download = dm.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/update.apk"));
        // Marking the request successful and broadcasting completion with its id starts an
        // ACTION_VIEW install through the app's content provider URI and reveals the install
        // button.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.evlevan.len.provider/downloads/update.apk", install.getData().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnInstallNow).getVisibility());
    }

    @Test
    public void cancelledUpdateDownloadStopsItsProgressPolling() {
        offerUpdate(2);
        MainActivity main = (MainActivity) Start.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdateNow).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor download = dm.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        // Removing the download must stop the progress polling. The wait ends only when no
        // thread's stack still shows a frame from a lambda inside startDownload.
        dm.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getMethodName().startsWith("lambda$startDownload"))));
    }

    // ---- helpers ----

    private static int cardCount(MainActivity main) {
        idle();
        return ((RecyclerView) main.findViewById(R.id.rvHomeFeed)).getAdapter().getItemCount();
    }

    private static int cardWith(MainActivity main, String title) {
        // Throws when no card has the title. cardCount is re-read on each pass, so it calls idle
        // every time.
        for (int i = 0; i < cardCount(main); i++) if (title.equals(title(card(main, i)))) return i;
        throw new AssertionError("no card " + title);
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Opens the card's menu and returns its items' titles. */
    private static List<String> menu(View card) {
        card.findViewById(R.id.btnMenu).performClick();
        List<String> titles = new ArrayList<>();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Titles are returned in menu order, so a test can compare the whole list.
        for (int i = 0; i < popup.getMenu().size(); i++) titles.add(popup.getMenu().getItem(i).getTitle().toString());
        return titles;
    }

    private static void pick(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // The item is found by exact title and its listener is fired through the popup's
            // shadow.
            if (title.contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        idle();
    }

    private static void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Activity openShare(MainActivity main) {
        // Shares the first card and returns the share screen it started.
        card(main, 0).findViewById(R.id.btnShare).performClick();
        return follow(main);
    }

    /** Lays out a short screen and returns the title of the first card shown. */
    private static String firstShown(Activity feed, int count) {
        RecyclerView rv = feed.findViewById(R.id.recyclerViewProfileFeed);
        idle();
        assertEquals(count, rv.getAdapter().getItemCount());
        // findFirstVisibleItemPosition needs laid-out children. An 800-pixel height shows only
        // part of the seven cards, so the first visible card is the one the screen scrolled to.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 800);
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        return title(rv.findViewHolderForAdapterPosition(first).itemView);
    }
}
