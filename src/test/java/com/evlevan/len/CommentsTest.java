/*
 * Drives the comment sheet of the home feed under Robolectric, checking both the rendered rows and
 * the stored documents. Each test seeds a post and comments with writeComment, switches to another
 * user and launches the app. It then opens the sheet from the first feed card with openComments.
 * send types into the input, taps send and waits, and texts and userLabel read rows back through
 * row. comment and doc read the Firestore side.
 */
package com.evlevan.len;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentsTest extends AppTest {

    @Test
    public void sheetThreadsRepliesAndSendsCommentsRepliesAndAnonymousOnes() {
        // Seeding order follows the timestamps written by writeComment (seconds 1, 2, 3), yet the
        // reply a1 is expected directly under its parent a, so threading beats plain time order.
        String ali = signUpUid("Ali");
        String post = writePost(ali, "Ali", "Merhaba");
        writeComment(post, "a", ali, "Ali", "ilk", null, 1);
        writeComment(post, "b", ali, "Ali", "ikinci", null, 2);
        writeComment(post, "a1", ali, "Ali", "ilke yanıt", "a", 3);
        String veli = switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();

        Dialog sheet = openComments(main, 0);
        assertEquals(Arrays.asList("ilk", "ilke yanıt", "ikinci"), texts(sheet));

        // A text of spaces only is not sent: the row count stays at three.
        send(sheet, "   ");
        assertEquals(3, texts(sheet).size());
        send(sheet, "yeni");
        assertEquals(veli, comment(post, "yeni").getString("userId"));
        // The card label reads 1 although three seeded comments exist, so only the comment sent
        // through the sheet shows up in it.
        assertEquals("1 yorumun tümünü gör", ((TextView) card(main, 0).findViewById(R.id.tvViewComments)).getText().toString());

        // Tapping reply on row 0 (comment a) makes the next send a reply to a. It lands after a's
        // earlier reply a1 and before ikinci, while yeni stays last.
        row(sheet, 0).findViewById(R.id.btnReplyComment).performClick();
        send(sheet, "yanıt");
        assertEquals("a", comment(post, "yanıt").getString("replyToId"));
        assertEquals(Arrays.asList("ilk", "ilke yanıt", "yanıt", "ikinci", "yeni"), texts(sheet));

        ((CheckBox) sheet.findViewById(R.id.cbAnonymousComment)).setChecked(true);
        // An anonymous send stores userName Anonim and an empty userId. The real sender is kept
        // apart in anon_authors under comment_<post>_<commentId>, and the sender's own row
        // (position 5, the last) is labelled "Anonim (sen)".
        send(sheet, "gizli");
        DocumentSnapshot anon = comment(post, "gizli");
        assertEquals("Anonim", anon.getString("userName"));
        assertEquals("", anon.getString("userId"));
        assertEquals(veli, doc("anon_authors/comment_" + post + "_" + anon.getId()).getString("author_id"));
        assertEquals("Anonim (sen)", userLabel(sheet, 5));
    }

    @Test
    public void likeAndUnlikeAComment() {
        String ali = signUpUid("Ali");
        String post = writePost(ali, "Ali", "Merhaba");
        writeComment(post, "c", ali, "Ali", "güzel", null, 1);
        String veli = switchToNewUser("Veli");
        Dialog sheet = openComments((MainActivity) Start.launch(), 0);

        // The first tap creates comment_likes/c_<uid>, raises likes to 1 and writes a comment_like
        // notification addressed to the comment's author.
        row(sheet, 0).findViewById(R.id.btnLikeComment).performClick();
        idle();
        assertTrue(doc("comment_likes/c_" + veli).exists());
        assertEquals(1L, (long) doc("posts/" + post + "/comments/c").getLong("likes"));
        DocumentSnapshot note = db.collection("notifications").whereEqualTo("receiver_id", ali).get().getResult().getDocuments().get(0);
        assertEquals("comment_like", note.getString("type"));

        // A second tap undoes all of it: the like document is gone, the stored count is 0 and the
        // row shows "0".
        row(sheet, 0).findViewById(R.id.btnLikeComment).performClick();
        idle();
        assertFalse(doc("comment_likes/c_" + veli).exists());
        assertEquals(0L, (long) doc("posts/" + post + "/comments/c").getLong("likes"));
        assertEquals("0", ((TextView) row(sheet, 0).findViewById(R.id.tvCommentLikes)).getText().toString());
    }

    @Test
    public void longPressDeletesOwnCommentEvenAfterAReplyWasInsertedAboveIt() {
        String ali = signUpUid("Ali");
        String post = writePost(ali, "Ali", "Merhaba");
        writeComment(post, "a", ali, "Ali", "ilk", null, 1);
        String veli = switchToNewUser("Veli");
        writeComment(post, "b", veli, "Veli", "benim", null, 2);
        Dialog sheet = openComments((MainActivity) Start.launch(), 0);
        assertEquals(Arrays.asList("ilk", "benim"), texts(sheet));

        // A long press on another user's comment opens no dialog.
        row(sheet, 0).performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Replying to row 0 inserts yanıt at position 1, pushing Veli's own comment from 1 to 2.
        // The long press on position 2 must still reach comment b, and confirming removes it from
        // both the store and the list.
        row(sheet, 0).findViewById(R.id.btnReplyComment).performClick();
        send(sheet, "yanıt");
        row(sheet, 2).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doc("posts/" + post + "/comments/b").exists());
        assertEquals(Arrays.asList("ilk", "yanıt"), texts(sheet));
    }

    @Test
    public void anonymousCommentIsDeletableByItsAuthorOnlyAfterReopening() {
        String ali = signUpUid("Ali");
        String post = writePost(ali, "Ali", "Merhaba");
        // Seeds another user's anonymous comment the same way the sheet stores one: empty userId,
        // the anonymous flag and an anon_authors record naming the real author.
        writeComment(post, "x", "", "Anonim", "başkasının", null, 1);
        db.collection("posts").document(post).collection("comments").document("x").update("anonymous", true);
        Map<String, Object> author = new HashMap<>();
        author.put("author_id", ali);
        author.put("type", "comment");
        db.collection("anon_authors").document("comment_" + post + "_x").set(author);
        switchToNewUser("Veli");
        MainActivity main = (MainActivity) Start.launch();
        Dialog sheet = openComments(main, 0);
        ((CheckBox) sheet.findViewById(R.id.cbAnonymousComment)).setChecked(true);
        send(sheet, "gizli");
        String mine = comment(post, "gizli").getId();
        sheet.dismiss();

        // On the reopened sheet the user's own anonymous comment shows plain Anonim, not "(sen)".
        // A long press still offers deletion on it, while the other anonymous comment at row 0
        // gets no dialog.
        sheet = openComments(main, 0);
        assertEquals("Anonim", userLabel(sheet, 1));
        row(sheet, 0).performLongClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        row(sheet, 1).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doc("posts/" + post + "/comments/" + mine).exists());
        assertEquals(Arrays.asList("başkasının"), texts(sheet));
    }

    // ---- helpers, also used by PostScreensTest ----

    static String signUpUid(String name) {
        // Returns the uid of the account signUp has just created and signed in.
        signUp(name);
        return FirebaseAuth.getInstance().getUid();
    }

    /** A comment as the sheet writes it (a CommentModel), @second seconds into a fixed minute. */
    private void writeComment(String post, String id, String uid, String name, String text, String replyTo, int second) {
        // The timestamp is 1700000000 plus second, so a smaller second sorts earlier. When replyTo
        // is set, the reply-to name is the commenter's own name; otherwise it is null.
        CommentModel c = new CommentModel(id, uid, name, "", text, new Timestamp(1700000000L + second, 0),
                replyTo, replyTo != null ? name : null, null);
        db.collection("posts").document(post).collection("comments").document(id).set(c);
    }

    private DocumentSnapshot comment(String post, String text) {
        // Finds a comment by its exact text and takes the first match; with no match, get(0)
        // throws.
        return db.collection("posts").document(post).collection("comments").whereEqualTo("commentText", text)
                .get().getResult().getDocuments().get(0);
    }

    /** Lays the list out and returns the row at position i. */
    static View row(RecyclerView rv, int i) {
        // Idles first so pending updates reach the adapter. It then measures 1080 wide and at most
        // 20000 tall and lays out, so holders exist for the positions asked.
        // findViewHolderForAdapterPosition returns null for a position not laid out, which throws
        // here.
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Row i of the home feed's RecyclerView, i.e. a post card.
     */
    static View card(MainActivity main, int i) {
        return row(main.findViewById(R.id.rvHomeFeed), i);
    }

    private static View row(Dialog sheet, int i) {
        return row((RecyclerView) sheet.findViewById(R.id.rvComments), i);
    }

    private static Dialog openComments(MainActivity main, int i) {
        card(main, i).findViewById(R.id.btnComment).performClick();
        idle();
        // Takes the newest dialog shown after the tap as the comment sheet.
        return ShadowDialog.getLatestDialog();
    }

    private static void send(Dialog sheet, String text) {
        ((EditText) sheet.findViewById(R.id.etComment)).setText(text);
        sheet.findViewById(R.id.btnSendComment).performClick();
        idle();
    }

    private static String userLabel(Dialog sheet, int i) {
        return ((TextView) row(sheet, i).findViewById(R.id.tvCommentUser)).getText().toString();
    }

    /**
     * Calls row once per item, so each read re-lays out the list and picks up any change.
     */
    private static List<String> texts(Dialog sheet) {
        RecyclerView rv = sheet.findViewById(R.id.rvComments);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(rv, i).findViewById(R.id.tvCommentText)).getText().toString());
        }
        return out;
    }
}
