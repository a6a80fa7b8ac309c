/*
 * Robolectric tests of the user's own profile, another user's profile and its ⋯ menu, avatar
 * cropping and upload, and the admin button. Each test seeds users, posts and follows into
 * Firestore through db, launches the app, and reads the screens back. The private helpers at the
 * end have two jobs: some write fixture documents in the shapes the app itself writes, and others
 * drive flows that span several screens and return the next activity or view so a test can chain
 * them. Each test reads getUid() right after signUp, before a later switchToNewUser or signIn
 * changes who is signed in.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    @Test
    public void ownProfileShowsPostsFollowersBioAndLenPoints() {
        // Ayse exists here only to follow Bob and to have a post of her own that must not appear
        // on his profile.
        signUp("Ayse");
        String ayse = FirebaseAuth.getInstance().getUid();
        String cem = switchToNewUser("Cem");
        // Cem's single approved post is the one his profile counts at the end of the test.
        post(cem, "Cem", false, "approved");
        // Cem renames himself as EditProfileActivity writes it; his post keeps the old name
        db.collection("users").document(cem).update("username", "Cem2", "username_lower", "cem2");
        String bob = switchToNewUser("Bob");
        // Of Bob's three posts, the count expects 2 and the list expects 3. The count matches the
        // approved public and anonymous posts without the removed one. The list shows all three,
        // and the anonymous one is labelled "Anonim (sen)" because it is his own.
        post(bob, "Bob", false, "approved");
        post(bob, "Bob", false, "removed");
        post(bob, "Bob", true, "approved");
        post(ayse, "Ayse", false, "approved");
        // Ayse follows Bob and Bob follows Cem, so Bob has one follower and one followee and each
        // follow list has a single row.
        follows(ayse, bob);
        follows(bob, cem);
        Map<String, Object> me = new HashMap<>();
        me.put("bio", "Merhaba");
        me.put("favorite_music", "Caz");
        // Karma 250 is expected to show as LenPoint 250, to colour the name with level 2's colour,
        // and to give a toast starting "Güvenilir". The next test uses 600 for level 3.
        me.put("karma", 250);
        db.collection("users").document(bob).update(me);

        // The app launches as Bob, the last user switched to, and the profile is reached through
        // the bottom navigation.
        Activity profile = LoginTest.openFromNav(Start.launch(), R.id.btnNavProfile);
        // Waiting for the post count lets the asynchronous profile load finish before the other
        // fields are read.
        waitUntil(() -> "2".contentEquals(text(profile, R.id.tvPostCountValue)));
        assertEquals(3, ((RecyclerView) profile.findViewById(R.id.rvMyPosts)).getAdapter().getItemCount());
        assertTrue(names(profile.findViewById(R.id.rvMyPosts)).contains("Anonim (sen)"));
        assertEquals("1", text(profile, R.id.tvFollowerCount));
        assertEquals("1", text(profile, R.id.tvFollowingCount));
        assertEquals("Merhaba", text(profile, R.id.tvBio));
        assertEquals("🎵 Caz", text(profile, R.id.tvFavoriteMusic));
        assertEquals("250", text(profile, R.id.tvLenPointValue));
        assertEquals(LenPointLevel.getColorForLevel(2), ((TextView) profile.findViewById(R.id.tvProfileName)).getCurrentTextColor());
        click(profile, R.id.btnLenPoint);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Güvenilir · LenPoint"));

        assertEquals("Ayse", followListRow(profile, R.id.btnFollowers).getText().toString());
        TextView row = followListRow(profile, R.id.btnFollowing);
        // The row reads "Cem2" rather than the "Cem" stored on his post, so the list takes names
        // from the users document.
        assertEquals("Cem2", row.getText().toString());
        ((View) row.getParent()).performClick();
        Activity other = follow((Activity) row.getContext());
        assertTrue(other instanceof UserProfileActivity);
        waitUntil(() -> "@Cem2".contentEquals(text(other, R.id.tvUsername)));
        // Cem's profile counts his one approved post, after loading under his new handle.
        assertEquals("1", text(other, R.id.tvPostCountValue));
    }

    @Test
    public void otherProfileFromFeedFollowUnfollowAndShare() {
        signUp("Ayse");
        String ayse = FirebaseAuth.getInstance().getUid();
        // One approved and one removed post are written; on another user's profile both the count
        // and the list expect only the approved one.
        post(ayse, "Ayse", false, "approved");
        post(ayse, "Ayse", false, "removed");
        Map<String, Object> her = new HashMap<>();
        her.put("bio", "Selam");
        her.put("karma", 600);
        db.collection("users").document(ayse).update(her);
        // Bob is signed in from here on and views Ayse from the outside.
        String bob = switchToNewUser("Bob");

        Activity other = fromFeed(Start.launch(), "Ayse");
        assertTrue(other instanceof UserProfileActivity);
        waitUntil(() -> "@Ayse".contentEquals(text(other, R.id.tvUsername)));
        // Karma 600 is expected to give the handle level 3's colour.
        assertEquals(LenPointLevel.getColorForLevel(3), ((TextView) other.findViewById(R.id.tvUsername)).getCurrentTextColor());
        assertEquals("Selam", text(other, R.id.tvBio));
        assertEquals("600", text(other, R.id.tvLenPointValue));
        assertEquals("1", text(other, R.id.tvPostCountValue));
        assertEquals(1, ((RecyclerView) other.findViewById(R.id.rvUserPosts)).getAdapter().getItemCount());
        assertEquals("0", text(other, R.id.tvFollowerCount));

        // Following writes follows/<bob>_<ayse>, the same key the follows helper builds, and
        // relabels the button "Takibi Bırak". A second click removes the document and brings the
        // count back to 0.
        click(other, R.id.btnFollow);
        assertTrue(doc("follows/" + bob + "_" + ayse).exists());
        assertEquals("1", text(other, R.id.tvFollowerCount));
        assertEquals("Takibi Bırak", text(other, R.id.btnFollow));
        click(other, R.id.btnFollow);
        assertTrue(!doc("follows/" + bob + "_" + ayse).exists());
        assertEquals("0", text(other, R.id.tvFollowerCount));

        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the @handle in
        // its text.
        click(other, R.id.btnShareProfile);
        Intent chooser = shadowOf(other).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("@Ayse"));
    }

    @Test
    public void moreMenuMessagesReportsBlocksAndUnblocks() {
        signUp("Ayse");
        String ayse = FirebaseAuth.getInstance().getUid();
        post(ayse, "Ayse", false, "approved");
        String bob = switchToNewUser("Bob");
        Activity other = fromFeed(Start.launch(), "Ayse");
        waitUntil(() -> "@Ayse".contentEquals(text(other, R.id.tvUsername)));
        // Following first lets the block step show that blocking also removes the follow.
        click(other, R.id.btnFollow);

        // "Send message" is expected to open ChatActivity titled with her name and given her uid
        // as receiver_id.
        menuItem(other, R.id.menuSendMessage).performClick();
        Activity chat = follow(other);
        assertTrue(chat instanceof ChatActivity);
        assertEquals("Ayse", text(chat, R.id.tvTitle).toString());
        assertEquals(ayse, chat.getIntent().getStringExtra("receiver_id"));
        // The report is checked only through its toast.
        menuItem(other, R.id.menuReport).performClick();
        assertEquals("Şikayetiniz iletildi.", ShadowToast.getTextOfLatestToast());

        TextView block = menuItem(other, R.id.menuBlock);
        assertEquals("Engelle", block.getText().toString());
        // Blocking is expected to write blocks/<bob>_<ayse> with blocked_id, delete the follow,
        // and close the profile; idle() runs before the documents are read.
        block.performClick();
        idle();
        assertEquals(ayse, doc("blocks/" + bob + "_" + ayse).getString("blocked_id"));
        assertTrue(!doc("follows/" + bob + "_" + ayse).exists());
        assertTrue(other.isFinishing());

        // Reopening with the same intent shows the block state: the menu item now reads "Engeli
        // Kaldır", and clicking it deletes the block document.
        Activity again = open(other.getIntent());
        waitUntil(() -> "@Ayse".contentEquals(text(again, R.id.tvUsername)));
        TextView unblock = menuItem(again, R.id.menuBlock);
        assertEquals("Engeli Kaldır", unblock.getText().toString());
        unblock.performClick();
        idle();
        assertTrue(!doc("blocks/" + bob + "_" + ayse).exists());
    }

    @Test
    public void avatarIsCroppedSquareUploadedAndShown() throws Exception {
        Activity profile = LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile);
        String uid = FirebaseAuth.getInstance().getUid();
        // A file that does not exist makes cropping fail, which the profile reports with a toast
        // starting "Kırpma hatası: ".
        pickAndCrop(profile, new File(profile.getCacheDir(), "missing.jpg"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kırpma hatası: "));

        File photo = new File(profile.getCacheDir(), "photo.jpg");
        // A 1600 x 900 red photo is used because it is not square, so a square upload proves it
        // was cropped; its width also lets the 1080 px limit apply.
        Bitmap red = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pickAndCrop(profile, photo);
        waitUntil(() -> showsRed(profile.findViewById(R.id.imgAvatar)));
        String url = doc("users/" + uid).getString("avatar_url");
        // The stored URL ends with /avatars/<uid>.jpg, and SessionManager must hold that same URL.
        assertTrue(url, url.endsWith("/avatars/" + uid + ".jpg"));
        assertEquals(url, new SessionManager(profile).getAvatar());
        byte[] jpeg;
        try (InputStream in = new URL(url).openStream()) {
            jpeg = in.readAllBytes();
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload is a JPEG whatever the picked
        // file was.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        assertTrue(uploaded.getWidth() <= 1080);

        // Others see it on her profile
        post(uid, "Ayse", false, "approved");
        // Bob then has to see the red avatar on her profile, reached through her post in his feed.
        switchToNewUser("Bob");
        Activity other = fromFeed(Start.launch(), "Ayse");
        waitUntil(() -> showsRed(other.findViewById(R.id.imgProfile)));
    }

    @Test
    public void adminPanelShowsOnlyForAdminRole() {
        Activity profile = LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile);
        String uid = FirebaseAuth.getInstance().getUid();
        // A freshly signed-up user has no admin button.
        assertEquals(View.GONE, profile.findViewById(R.id.btnAdminPanel).getVisibility());

        // The admin role is written to the users document, then the user signs in again, and the
        // button is expected to appear and open AdminActivity.
        db.collection("users").document(uid).update("role", "admin");
        profile = LoginTest.openFromNav(signIn("ayse@example.com"), R.id.btnNavProfile);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnAdminPanel).getVisibility());
        click(profile, R.id.btnAdminPanel);
        assertEquals(AdminActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The role taken away: the stored one gives way to the users document
        db.collection("users").document(uid).update("role", "user");
        // Relaunching without signing in must still drop the button, and SessionManager's stored
        // role must be overwritten with "user" from the document.
        profile = LoginTest.openFromNav(Start.launch(), R.id.btnNavProfile);
        assertEquals(View.GONE, profile.findViewById(R.id.btnAdminPanel).getVisibility());
        assertEquals("user", new SessionManager(profile).getRole());
    }

    /**
     * Samples the centre pixel, with thresholds loose enough for JPEG noise. It returns false
     * until a bitmap drawable is set, so waitUntil can poll it.
     */
    private static boolean showsRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    private static Activity signIn(String email) {
        // Signing out first makes Start.launch show the login screen.
        FirebaseAuth.getInstance().signOut();
        Activity login = Start.launch();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "secret123");
        click(login, R.id.btnLogin);
        return follow(login);
    }

    /** Picks the file through btnChangeAvatar, runs the crop screen it starts and hands its result back. */
    private static void pickAndCrop(Activity profile, File file) {
        // The click must start ACTION_PICK. Feeding the file back as its result makes the profile
        // start the crop intent. That intent is run in a real UCropActivity, whose result code and
        // data are handed back to the profile, for the missing file as well as the real one.
        click(profile, R.id.btnChangeAvatar);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        UCropActivity cropActivity = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(profile).receiveResult(crop, shadowOf(cropActivity).getResultCode(), shadowOf(cropActivity).getResultIntent());
        idle();
    }

    /** Opens a follow list from the profile; returns the name on its only row. */
    private static TextView followListRow(Activity profile, int button) {
        click(profile, button);
        RecyclerView rv = follow(profile).findViewById(R.id.rvUserList);
        // Waits for exactly one laid-out row, which every list these tests open has.
        waitUntil(() -> rv.getChildCount() == 1);
        return rv.getChildAt(0).findViewById(R.id.tvUserName);
    }

    /** Opens the ⋯ menu and returns one of its items. */
    private static TextView menuItem(Activity profile, int id) {
        click(profile, R.id.btnMore);
        // The ⋯ menu is a dialog, so its items are found in the latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Clicks the uploader name on the given user's post in the home feed; returns the profile it opens. */
    private static Activity fromFeed(Activity main, String uploader) {
        RecyclerView feed = main.findViewById(R.id.rvHomeFeed);
        // Waits until the uploader's card is laid out, then clicks the name on that card.
        waitUntil(() -> names(feed).contains(uploader));
        feed.getChildAt(names(feed).indexOf(uploader)).findViewById(R.id.tvUploaderName).performClick();
        return follow(main);
    }

    /** The uploader names on the posts a list shows. */
    private static List<String> names(RecyclerView posts) {
        List<String> names = new ArrayList<>();
        // Reads only laid-out children, not every adapter item, which is why callers wait before
        // using the result.
        for (int i = 0; i < posts.getChildCount(); i++) {
            names.add(((TextView) posts.getChildAt(i).findViewById(R.id.tvUploaderName)).getText().toString());
        }
        return names;
    }

    /**
     * Returns a CharSequence, so callers compare with contentEquals or toString.
     */
    private static CharSequence text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    /** A text post with the fields UploadActivity writes (anonymous ones also get their anon_authors link). */
    private void post(String uid, String name, boolean anonymous, String status) {
        // An anonymous post is written with an empty uploader id and the name "Anonim". Only the
        // link document ties it to its author, which is how Bob's own profile lists it.
        String id = writePost(anonymous ? "" : uid, anonymous ? "Anonim" : name, "Başlık " + name,
                "is_anonymous", anonymous, "status", status);
        if (anonymous) {
            Map<String, Object> link = new HashMap<>();
            link.put("author_id", uid);
            link.put("type", "post");
            link.put("post_id", id);
            link.put("created_at", FieldValue.serverTimestamp());
            db.collection("anon_authors").document("post_" + id).set(link);
        }
    }

    /** A follow as UserProfileActivity writes it. */
    private void follows(String follower, String followed) {
        Map<String, Object> f = new HashMap<>();
        f.put("follower_id", follower);
        f.put("following_id", followed);
        f.put("timestamp", FieldValue.serverTimestamp());
        // The document id is <follower>_<followed>, the key the follow button writes and the tests
        // look up.
        db.collection("follows").document(follower + "_" + followed).set(f);
    }
}
