/*
 * Exercises the communities screens under Robolectric: the list with search, the detail screen,
 * creation, and the community picker of the upload screen. Tests seed communities and posts
 * straight into Firestore with community and post, sign up, and reach each new screen with follow
 * after a click. row lays a RecyclerView out at a fixed 1080 by 20000 so holders exist for the
 * asserted positions, and text reads a TextView from an activity or a view. image and pick
 * together hand a content: Uri to a screen through Robolectric's content resolver and a faked
 * activity result, as a gallery would.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirestoreReset;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommunitiesTest extends AppTest {
    @Test
    public void joinAndLeaveFromListAndDetail() {
        MainActivity main = signUp("Ayse");
        String uid = FirebaseAuth.getInstance().getUid();
        Activity list = openCommunities(main);
        // Genel is listed at position 0 without being seeded in this test, and a new user sees the
        // join label Katıl.
        View genel = row(list, R.id.rvCommunities, 0);
        assertEquals("Genel", text(genel, R.id.tvCommunityName));
        assertEquals("Katıl", text(genel, R.id.btnJoin));

        // After joining, the row is fetched again so the assertions read the rebound holder. The
        // membership document is keyed general_<uid>, and the stats now count one member.
        genel.findViewById(R.id.btnJoin).performClick();
        idle();
        genel = row(list, R.id.rvCommunities, 0);
        assertEquals("Ayrıl", text(genel, R.id.btnJoin));
        assertEquals("1 üye · 0 gönderi", text(genel, R.id.tvCommunityStats));
        assertEquals(uid, doc("community_members/general_" + uid).getString("user_id"));

        genel.performClick();
        Activity detail = follow(list);
        // The detail screen loads membership asynchronously, so the test waits for Ayrıl before
        // toggling. Each later click flips membership and the stored document, and the third click
        // leaves again.
        waitUntil(() -> "Ayrıl".equals(text(detail, R.id.btnJoin)));
        click(detail, R.id.btnJoin);
        assertEquals("Katıl", text(detail, R.id.btnJoin));
        assertFalse(doc("community_members/general_" + uid).exists());
        click(detail, R.id.btnJoin);
        assertEquals("1 üye · 0 gönderi", text(detail, R.id.tvCommunityStats));
        assertEquals("general", doc("community_members/general_" + uid).getString("community_id"));
        click(detail, R.id.btnJoin);
        // Resuming the list must reload it, so it shows the leave done on the detail screen as
        // Katıl.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idle();
        assertEquals("Katıl", text(row(list, R.id.rvCommunities, 0), R.id.btnJoin));
    }

    @Test
    public void listIsByMemberCountAndSearchIsByNamePrefix() {
        // Seeded member counts 5 and 2 put Kediler and Kodcular ahead of Genel, whose count here
        // is 0.
        community("kedi", "Kediler", 5);
        community("kod", "Kodcular", 2);
        Activity list = openCommunities(signUp("Ayse"));
        assertEquals("Kediler", text(row(list, R.id.rvCommunities, 0), R.id.tvCommunityName));
        assertEquals("Kodcular", text(row(list, R.id.rvCommunities, 1), R.id.tvCommunityName));
        assertEquals("Genel", text(row(list, R.id.rvCommunities, 2), R.id.tvCommunityName));

        // Search is case-insensitive by prefix: KO matches Kodcular only, since Kediler does not
        // start with ko. yok matches nothing and shows the empty view.
        type(list, R.id.etSearchCommunity, "KO");
        idle();
        RecyclerView rv = list.findViewById(R.id.rvCommunities);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Kodcular", text(row(list, R.id.rvCommunities, 0), R.id.tvCommunityName));
        type(list, R.id.etSearchCommunity, "yok");
        idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void feedBadgeOpensDetailWithApprovedPostsNewestFirst() {
        // Of p1 to p4, p3 has status removed and p4 belongs to kedi. Only p1 and p2 belong in
        // Genel's detail list, ordered by created_at, 200 before 100.
        db.collection("posts").document("p1").set(post("Eski", "approved", 100));
        db.collection("posts").document("p2").set(post("Yeni", "approved", 200));
        db.collection("posts").document("p3").set(post("Gizli", "removed", 300));
        Map<String, Object> other = post("Başka", "approved", 50);
        other.put("community_id", "kedi");
        db.collection("posts").document("p4").set(other);
        MainActivity main = signUp("Ayse");
        RecyclerView feed = main.findViewById(R.id.rvHomeFeed);
        // The feed shows three posts: every approved one, including p4 from kedi.
        waitUntil(() -> feed.getAdapter().getItemCount() == 3);
        row(main, R.id.rvHomeFeed, 0).findViewById(R.id.layoutCommunityBadge).performClick();
        Activity genel = follow(main);
        assertEquals("Genel", text(genel, R.id.tvCommunityName));
        assertEquals("Her konuda paylaşım yapılan genel topluluk.", text(genel, R.id.tvCommunityDesc));
        // The stats read 0 gönderi even though two approved posts are listed below them.
        assertEquals("0 üye · 0 gönderi", text(genel, R.id.tvCommunityStats));
        RecyclerView posts = genel.findViewById(R.id.rvCommunityPosts);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertEquals("Yeni", text(row(genel, R.id.rvCommunityPosts, 0), R.id.tvTitle));
        assertEquals("Eski", text(row(genel, R.id.rvCommunityPosts, 1), R.id.tvTitle));

        // An unknown community_id makes the detail screen finish with a "not found" toast.
        Activity gone = open(new Intent(main, CommunityDetailActivity.class).putExtra("community_id", "yok"));
        assertTrue(gone.isFinishing());
        assertEquals("Topluluk bulunamadı", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createdCommunityShowsInListAndUploadPicker() {
        MainActivity main = signUp("Ayse");
        String uid = FirebaseAuth.getInstance().getUid();
        Activity list = openCommunities(main);
        click(list, R.id.btnCreateCommunity);
        Activity create = follow(list);
        type(create, R.id.etName, "Kediler");
        type(create, R.id.etDescription, "Kedi sevenler");
        type(create, R.id.etRules, "Saygılı ol");
        pick(create, R.id.imgIconPreview, image("icon"));
        pick(create, R.id.imgBannerPreview, image("banner"));
        click(create, R.id.btnCreate);
        waitUntil(create::isFinishing);

        DocumentSnapshot c = db.collection("communities").whereEqualTo("name_lower", "kediler").get().getResult().getDocuments().get(0);
        // Both uploaded images land under communities/<newId>/ as icon.jpg and banner.jpg, and the
        // creator gets a community_members entry keyed <newId>_<uid>.
        assertTrue(c.getString("icon_url").endsWith("communities/" + c.getId() + "/icon.jpg"));
        assertTrue(c.getString("banner_url").endsWith("communities/" + c.getId() + "/banner.jpg"));
        assertEquals("Saygılı ol", c.getString("rules"));
        assertTrue(doc("community_members/" + c.getId() + "_" + uid).exists());

        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        idle();
        RecyclerView rv = list.findViewById(R.id.rvCommunities);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The test accepts Kediler at either position of the two-item list.
        int kedi = "Kediler".equals(text(row(list, R.id.rvCommunities, 0), R.id.tvCommunityName)) ? 0 : 1;
        row(list, R.id.rvCommunities, kedi).performClick();
        Activity detail = follow(list);
        // Rules are shown under a "Kurallar" heading line, and the banner image loads
        // asynchronously.
        assertEquals("Kurallar\nSaygılı ol", text(detail, R.id.tvCommunityRules));
        ImageView banner = detail.findViewById(R.id.imgBanner);
        waitUntil(() -> banner.getDrawable() != null);

        click(main, R.id.btnNavUpload);
        Activity upload = follow(main);
        click(upload, R.id.btnPickCommunity);
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.rvPickerCommunities);
        // The upload picker lists only Kediler, not Genel.
        assertEquals(1, picker.getAdapter().getItemCount());
        assertEquals("Kediler", text(row(picker, 0), R.id.tvPickerName));
    }

    @Test
    public void createRefusesMissingFieldsAndTakenName() {
        Activity list = openCommunities(signUp("Ayse"));
        click(list, R.id.btnCreateCommunity);
        Activity create = follow(list);
        // Checks run in this order: name missing, name under three characters after trimming (" ab
        // " counts as 2), icon missing, banner missing, name already used. GENEL is refused
        // against Genel, so the duplicate check ignores case.
        click(create, R.id.btnCreate);
        assertEquals("Topluluk adı gerekli", ShadowToast.getTextOfLatestToast());
        type(create, R.id.etName, " ab ");
        click(create, R.id.btnCreate);
        assertEquals("Topluluk adı en az 3 karakter olmalı", ShadowToast.getTextOfLatestToast());
        type(create, R.id.etName, "GENEL");
        click(create, R.id.btnCreate);
        assertEquals("Topluluk fotoğrafı seçmelisin", ShadowToast.getTextOfLatestToast());
        pick(create, R.id.imgIconPreview, image("icon"));
        click(create, R.id.btnCreate);
        assertEquals("Banner seçmelisin", ShadowToast.getTextOfLatestToast());
        pick(create, R.id.imgBannerPreview, image("banner"));
        click(create, R.id.btnCreate);
        assertEquals("Bu isimde bir topluluk zaten var", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the button enabled, the screen open and still only one community
        // stored.
        assertTrue(create.findViewById(R.id.btnCreate).isEnabled());
        assertFalse(create.isFinishing());
        assertEquals(1, db.collection("communities").get().getResult().size());

        // The founder's membership is refused: the button comes back and the name stays free.
        FirestoreReset.deny("community_members");
        type(create, R.id.etName, "Kediler");
        click(create, R.id.btnCreate);
        waitUntil(() -> create.findViewById(R.id.btnCreate).isEnabled());
        assertEquals("Topluluğu Oluştur", text(create, R.id.btnCreate));
        // The toast carries the Firestore error code. The community count stays at 1, so the
        // failed creation leaves no community document behind.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Yüklenemedi: PERMISSION_DENIED"));
        assertFalse(create.isFinishing());
        assertEquals(1, db.collection("communities").get().getResult().size());
    }

    /**
     * Taps the communities button on the main screen and returns the activity it started.
     */
    private static Activity openCommunities(MainActivity main) {
        click(main, R.id.btnCommunities);
        return follow(main);
    }

    static View row(Activity a, int rvId, int pos) {
        return row((RecyclerView) a.findViewById(rvId), pos);
    }

    /**
     * Unlike the CommentsTest helper, this does not idle first and fixes the height at exactly
     * 20000. A position without a laid-out holder throws.
     */
    static View row(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Accepts either an Activity or a View as the parent, and the found view must be a TextView.
     */
    static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * Writes a minimal community document. name_lower holds the lower-cased name, which the prefix
     * search in listIsByMemberCountAndSearchIsByNamePrefix matches against, and member_count sets
     * the list order.
     */
    private void community(String id, String name, int members) {
        Map<String, Object> c = new HashMap<>();
        c.put("name", name);
        c.put("name_lower", name.toLowerCase());
        c.put("description", "");
        c.put("icon_url", "");
        c.put("member_count", members);
        c.put("post_count", 0);
        db.collection("communities").document(id).set(c);
    }

    /** A text post in Genel with the fields UploadActivity writes. */
    static Map<String, Object> post(String title, String status, long seconds) {
        // seconds sets both created_at and hotScore, e.g. 200 gives hotScore 2.0, so a later post
        // also scores higher. The author is u0 named Veli.
        return postFields("u0", "Veli", title, "description", title, "created_at", new Timestamp(seconds, 0),
                "status", status, "hotScore", seconds / 100.0);
    }

    /** A small PNG as a gallery gives it: a content: Uri that only opens as a stream. */
    private static Uri image(String name) {
        // Encodes a blank 16 by 16 bitmap as PNG. The registered supplier returns a new stream
        // over the same bytes on every open, so the screen can read the Uri more than once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery.test/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Taps the preview and returns the image from the picker it opens. */
    private static void pick(Activity a, int previewId, Uri uri) {
        // The preview tap must start an activity for result. The test answers that request with
        // RESULT_OK and the Uri as data, then idles so the screen handles it.
        click(a, previewId);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
