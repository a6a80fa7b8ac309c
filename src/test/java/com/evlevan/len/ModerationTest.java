/*
 * Exercises the admin side of moderation: reports made from feed cards, the admin panel's pending
 * list and badges, the reports and appeals screens, renaming a user and setting karma, and turning
 * away non-admins. Test data is written straight to Firestore. saveReport builds report documents
 * keyed by post id plus "_u1", and CommunitiesTest's post helper builds posts. The screens are
 * then driven by row clicks and dialog buttons, with idle or waitUntil after each action whose
 * result arrives asynchronously. openAdminPanel signs out and signs up a new account that it makes
 * admin, so a test captures its first user's uid before calling it.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static com.evlevan.len.CommunitiesTest.post;
import static com.evlevan.len.CommunitiesTest.row;
import static com.evlevan.len.CommunitiesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModerationTest extends AppTest {
    @Test
    public void reportsFromTheFeedShowInTheAdminPanel() {
        db.collection("posts").document("p1").set(post("Bir", "approved", 100));
        db.collection("posts").document("p2").set(post("İki", "approved", 200));
        MainActivity main = signUp("Ayse");
        RecyclerView feed = main.findViewById(R.id.rvHomeFeed);
        // The feed must show both seeded posts before either card can be reported.
        waitUntil(() -> feed.getAdapter().getItemCount() == 2);
        // Each card is reported with the first reason in the dialog's list. A third report is
        // saved directly for p9, which has no posts document.
        reportCard(row(feed, 0), 0);
        reportCard(row(feed, 1), 0);
        saveReport("p9", "Diğer", 100, "pending");

        Activity panel = openAdminPanel();
        // The badge counts the three pending reports.
        assertEquals("3", text(panel, R.id.tvReportBadge));
        ListView pending = panel.findViewById(R.id.listPending);
        assertEquals(3, pending.getAdapter().getCount());
        // The p9 row sits last and its title cell marks the post as deleted, since posts/p9 was
        // never written. Row 0 is a feed report: its title cell shows the reason and its uploader
        // cell shows an @-prefixed name.
        assertEquals("Diğer (Post Silinmiş)", text(listRow(pending, 2), R.id.tvAdminPostTitle));
        assertEquals("Spam veya yanıltıcı", text(listRow(pending, 0), R.id.tvAdminPostTitle));
        assertEquals("@Veli", text(listRow(pending, 0), R.id.tvAdminUploader));
        // Two rows are decided before either server reply: each reply removes its own row.
        listRow(pending, 0).findViewById(R.id.btnApprove).performClick();
        listRow(pending, 1).findViewById(R.id.btnReject).performClick();
        idle();
        // Between them the two decisions remove both decided reports and one of the two posts.
        // That leaves 3 - 2 = 1 report and 2 - 1 = 1 post, and the list keeps only the p9 row.
        assertEquals(1, db.collection("reports").get().getResult().size());
        assertEquals(1, db.collection("posts").get().getResult().size());
        assertEquals(1, pending.getAdapter().getCount());
        assertEquals("Diğer (Post Silinmiş)", text(listRow(pending, 0), R.id.tvAdminPostTitle));
    }

    @Test
    public void reportsScreenDeletesThePostOrDismisses() {
        db.collection("posts").document("p1").set(post("Bir", "approved", 100));
        db.collection("posts").document("p2").set(post("İki", "approved", 200));
        // Four reports are seeded: p1 at 100 s, p2 at 200 s, p3 already reviewed at 300 s, and p4
        // at 50 s.
        saveReport("p1", "Spam veya yanıltıcı", 100, "pending");
        saveReport("p2", "Nefret söylemi", 200, "pending");
        saveReport("p3", "Diğer", 300, "reviewed");
        saveReport("p4", "Diğer", 50, "pending");
        // The p4 report is copied into a new map, stripped of post_id and written back, which
        // gives a report with no post to point at.
        Map<String, Object> noPost = new HashMap<>(doc("reports/p4_u1").getData());
        noPost.remove("post_id");
        db.collection("reports").document("p4_u1").set(noPost);
        Activity panel = openAdminPanel();
        // The admin uid is read only now, because openAdminPanel signed in a new account.
        String admin = FirebaseAuth.getInstance().getUid();
        click(panel, R.id.btnReports);
        Activity reports = follow(panel);
        // Three are pending because p3 is already reviewed.
        assertEquals("3 bekleyen şikayet", text(reports, R.id.tvPendingCount));
        // Newest comes first, so p2 at 200 s is ahead of p1 at 100 s and p4 at 50 s, and its
        // reason is shown with a warning prefix.
        View newest = row(reports, R.id.rvReports, 0);
        assertEquals("⚠ Nefret söylemi", text(newest, R.id.tvReason));
        // Tapping the row starts PostDetailActivity with the reported post's id as the post_id
        // extra.
        newest.performClick();
        Intent detail = shadowOf(reports).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p2", detail.getStringExtra("post_id"));

        newest.findViewById(R.id.btnDeletePost).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the delete removes the post, while the report is kept and marked reviewed
        // with the admin's uid and a review time.
        assertFalse(doc("posts/p2").exists());
        DocumentSnapshot r = doc("reports/p2_u1");
        assertEquals("reviewed", r.getString("status"));
        assertEquals(admin, r.getString("reviewed_by"));
        assertNotNull(r.get("reviewed_at"));

        // With p2's row gone, row 0 is p1. Dismissing closes the report but leaves the post in
        // place.
        row(reports, R.id.rvReports, 0).findViewById(R.id.btnDismissReport).performClick();
        idle();
        assertEquals("reviewed", doc("reports/p1_u1").getString("status"));
        assertTrue(doc("posts/p1").exists());
        // A report without post_id has no post to delete: deleting it only closes it.
        row(reports, R.id.rvReports, 0).findViewById(R.id.btnDeletePost).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("reviewed", doc("reports/p4_u1").getString("status"));
        // After p4 is closed too, the count text reaches zero.
        assertEquals("0 bekleyen şikayet", text(reports, R.id.tvPendingCount));
        reports.finish();
        // Resuming the panel re-reads the reports, and with none pending the report badge is
        // hidden.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(panel);
        idle();
        assertEquals(View.GONE, panel.findViewById(R.id.tvReportBadge).getVisibility());
    }

    @Test
    public void appealFromTheProfileIsDecidedOnTheAppealsScreen() {
        MainActivity main = signUp("Ayse");
        String ayse = FirebaseAuth.getInstance().getUid();
        // p1 is a removed post with 3 moderation voters. The same map, changed, then becomes p2:
        // older, already marked as having a pending appeal, and also holding a removeVoterCount of
        // 5.
        Map<String, Object> removed = post("Bir", "removed", 100);
        removed.put("uploader_id", ayse);
        removed.put("uploader_name", "Ayse");
        removed.put("moderationVoterCount", 3);
        db.collection("posts").document("p1").set(removed);
        removed.put("description", "Eski");
        removed.put("created_at", new Timestamp(50, 0));
        removed.put("appealStatus", "pending");
        removed.put("removeVoterCount", 5);
        db.collection("posts").document("p2").set(removed);
        // A pending appeal for p2 already exists, with an empty reason and created at 100 s, keyed
        // by post id, "_" and owner uid.
        Map<String, Object> old = new HashMap<>();
        old.put("post_id", "p2");
        old.put("owner_id", ayse);
        old.put("reason", "");
        old.put("status", "pending");
        old.put("created_at", new Timestamp(100, 0));
        db.collection("appeals").document("p2_" + ayse).set(old);

        Activity profile = LoginTest.openFromNav(main, R.id.btnNavProfile);
        RecyclerView mine = profile.findViewById(R.id.rvMyPosts);
        waitUntil(() -> mine.getAdapter().getItemCount() == 2);
        // The row tapped must be p1, the post with no appeal yet, since the check below reads p1's
        // appealStatus.
        row(mine, 0).findViewById(R.id.btnAppeal).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Haksız");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("pending", doc("posts/p1").getString("appealStatus"));

        Activity panel = openAdminPanel();
        String admin = FirebaseAuth.getInstance().getUid();
        // Two appeals are pending: the seeded one for p2 and the one just filed for p1.
        assertEquals("2", text(panel, R.id.tvAppealBadge));
        click(panel, R.id.btnAppeals);
        Activity appeals = follow(panel);
        assertEquals("2 bekliyor", text(appeals, R.id.tvPendingCount));
        // Row 0 is p2's older appeal. It shows 5 from removeVoterCount even though p2 also carries
        // moderationVoterCount 3, and its empty reason is replaced by a placeholder. Row 1, for
        // p1, has only moderationVoterCount, so it shows 3.
        assertEquals("5 kişi kaldırılması için oy vermişti", text(row(appeals, R.id.rvAppeals, 0), R.id.tvRemovalInfo));
        assertEquals("(Gerekçe belirtilmemiş)", text(row(appeals, R.id.rvAppeals, 0), R.id.tvAppealReason));
        View newer = row(appeals, R.id.rvAppeals, 1);
        assertEquals("Ayse", text(newer, R.id.tvOwnerName));
        assertEquals("Bir", text(newer, R.id.tvPostContent));
        assertEquals("3 kişi kaldırılması için oy vermişti", text(newer, R.id.tvRemovalInfo));
        assertEquals("Haksız", text(newer, R.id.tvAppealReason));

        // Answering the approve dialog with the negative button leaves the appeal pending.
        decide(row(appeals, R.id.rvAppeals, 0), R.id.btnApprove, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("pending", doc("appeals/p2_" + ayse).getString("status"));
        // Both rows are decided before either write returns: each leaves the list.
        row(appeals, R.id.rvAppeals, 0).findViewById(R.id.btnApprove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        decide(row(appeals, R.id.rvAppeals, 1), R.id.btnReject, DialogInterface.BUTTON_POSITIVE);
        // Approving records the admin's uid in decided_by. Rejecting p1's appeal also sets the
        // post's appealStatus to rejected.
        assertEquals("approved", doc("appeals/p2_" + ayse).getString("status"));
        assertEquals(admin, doc("appeals/p2_" + ayse).getString("decided_by"));
        assertEquals("rejected", doc("appeals/p1_" + ayse).getString("status"));
        assertEquals("rejected", doc("posts/p1").getString("appealStatus"));
        // With no appeals left, the count text is empty rather than a zero count.
        assertEquals("", text(appeals, R.id.tvPendingCount));
    }

    @Test
    public void adminRenamesAUserEverywhereAndSetsKarma() {
        signUp("Ayse");
        String ayse = FirebaseAuth.getInstance().getUid();
        // A post and a message carry the user's id, so the rename must reach uploader_name and
        // sender_name as well as the user document.
        Map<String, Object> p = post("Bir", "approved", 100);
        p.put("uploader_id", ayse);
        db.collection("posts").document("p1").set(p);
        Map<String, Object> m = new HashMap<>();
        m.put("sender_id", ayse);
        m.put("sender_name", "Ayse");
        db.collection("messages").document("m1").set(m);

        Activity panel = openAdminPanel();
        // Typing the prefix "Ay" finds the user, whose row text is the name, a dot and the karma
        // followed by LP.
        type(panel, R.id.etSearchUser, "Ay");
        idle();
        ListView users = panel.findViewById(R.id.listUsers);
        assertEquals("Ayse · 0 LP", ((TextView) listRow(users, 0)).getText().toString());
        // userOption always uses row 0. Option 0 renames the user and option 1 sets karma.
        userOption(users, 0, "Ayşe");
        assertEquals("Ayşe", doc("users/" + ayse).getString("username"));
        // username_lower follows the new name: "Ayşe" gives "ayşe".
        assertEquals("ayşe", doc("users/" + ayse).getString("username_lower"));
        assertEquals("Ayşe", doc("posts/p1").getString("uploader_name"));
        assertEquals("Ayşe", doc("messages/m1").getString("sender_name"));
        userOption(users, 1, "250");
        assertEquals(250L, (long) doc("users/" + ayse).getLong("karma"));
        // A blank name and a non-number karma are each refused with their own toast. Name and
        // karma keep their earlier values, checked below.
        userOption(users, 0, " ");
        assertEquals("İsim boş olamaz", ShadowToast.getTextOfLatestToast());
        userOption(users, 1, "-");
        assertEquals("Geçerli bir sayı gir", ShadowToast.getTextOfLatestToast());
        assertEquals("Ayşe", doc("users/" + ayse).getString("username"));
        assertEquals(250L, (long) doc("users/" + ayse).getLong("karma"));
    }

    @Test
    public void nonAdminIsTurnedAway() {
        MainActivity main = signUp("Ayse");
        Activity profile = LoginTest.openFromNav(main, R.id.btnNavProfile);
        // For a plain user the profile hides the admin button.
        assertEquals(View.GONE, profile.findViewById(R.id.btnAdminPanel).getVisibility());
        // Opening the admin screens directly finishes each one with its own refusal toast, and
        // each toast is matched exactly.
        Activity reports = open(new Intent(main, ReportsActivity.class));
        assertTrue(reports.isFinishing());
        assertEquals("Bu sayfaya erisim yetkin yok.", ShadowToast.getTextOfLatestToast());
        Activity appeals = open(new Intent(main, AppealsActivity.class));
        assertTrue(appeals.isFinishing());
        assertEquals("Bu sayfaya erişim yetkin yok.", ShadowToast.getTextOfLatestToast());
    }

    /** Signs an admin up: the role is set in Firestore, the profile reads it and shows the panel's button. */
    private Activity openAdminPanel() {
        // Both Firebase and SessionManager are signed out, so signUp can create a second, separate
        // account.
        FirebaseAuth.getInstance().signOut();
        new SessionManager(RuntimeEnvironment.getApplication()).logout();
        MainActivity main = signUp("Admin");
        db.collection("users").document(FirebaseAuth.getInstance().getUid()).update("role", "admin");
        Activity profile = LoginTest.openFromNav(main, R.id.btnNavProfile);
        click(profile, R.id.btnAdminPanel);
        return follow(profile);
    }

    /** Reports the card's post through its menu, with the reason at the given index. */
    private static void reportCard(View card, int reason) {
        card.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The report item is found by title and its listener is fired through the popup's shadow.
        // The loop does not stop at the first match.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if ("Şikayet Et".contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, reason, reason);
        idle();
    }

    /** A report with the fields HomeFeedAdapter.submitReport writes, by reporter u1. */
    private void saveReport(String postId, String reason, long seconds, String status) {
        Map<String, Object> r = new HashMap<>();
        r.put("post_id", postId);
        r.put("reporter_id", "u1");
        r.put("reason", reason);
        r.put("post_title", "");
        r.put("post_description", "");
        r.put("post_uploader_name", "Veli");
        r.put("post_uploader_id", "u0");
        r.put("post_image_url", "");
        r.put("status", status);
        r.put("created_at", new Timestamp(seconds, 0));
        db.collection("reports").document(postId + "_u1").set(r);
    }

    /**
     * Clicks a decision button on an appeal row, answers its confirmation with the given dialog
     * button, and lets the writes settle.
     */
    private static void decide(View appeal, int button, int answer) {
        appeal.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        idle();
    }

    /** Picks an option for the user row, types the value into the dialog that follows and confirms. */
    private static void userOption(ListView users, int option, String value) {
        listRow(users, 0).performClick();
        // These dialogs are framework AlertDialogs, unlike the appcompat ones elsewhere. The
        // second dialog's view is the EditText that takes the value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View listRow(ListView list, int pos) {
        // ListView creates row views only during layout. A tall exact height lays every row out,
        // and since the list is unscrolled, child index pos is adapter position pos.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(pos);
    }
}
