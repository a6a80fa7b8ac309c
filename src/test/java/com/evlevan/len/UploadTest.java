/*
 * Drives the upload screen, opened from the bottom navigation, through text, image, video, music,
 * code, anonymous and community posts. It checks the resulting Firestore post, the files in
 * storage and what the feed shows, plus counters, validation messages, size and duration limits
 * and the unread-message badge. Media is supplied by answering the screen's picker request with a
 * content Uri for a file of a chosen size. A video's duration is registered with the shadow media
 * reader under the same Uri. The code editor is its own activity, and `giveBack` delivers its
 * result to the upload screen by hand. `post` waits until the upload screen is finishing, and
 * `onlyPost` then requires exactly one post document.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirestoreReset;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {
    /** Robolectric 4.18.1 lacks ImageDecoder's file-descriptor source on SDK 35 (ImageView.setImageURI): read it as a stream. */
    @Implements(ImageDecoder.class)
    public static class FdImageDecoder extends ShadowImageDecoder {
        /**
         * Serves the file-descriptor path that ImageView.setImageURI takes, so the image test can
         * show its picked photo.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            // The same descriptor is read as a stream through the shadow's stream-based creation,
            // with length and preferAnimation ignored.
            return ShadowImageDecoder.ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, src);
        }
    }

    @Test
    public void textPostCarriesLevelCategoryAndCommunityAndShowsInFeed() {
        MainActivity main = signUp("Ayse");
        String uid = FirebaseAuth.getInstance().getUid();
        // With karma set to 250 before the upload screen opens, this test expects uploader_level 2
        // in the post.
        db.collection("users").document(uid).update("karma", 250);
        Activity up = LoginTest.openFromNav(main, R.id.btnNavUpload);
        // With no community chosen, the post goes to "Genel" with community_id "general".
        assertEquals("Genel", text(up, R.id.btnPickCommunity));
        // Category index 2 is the "Spor" button.
        post(up, "Merhaba", "Herkese selam", 2);

        DocumentSnapshot p = onlyPost();
        // A text post carries an empty spotify_url, not a missing one.
        assertEquals(Arrays.asList("Merhaba", "Herkese selam", "Spor", "text", "approved", uid, "Ayse", "general", "Genel", ""),
                Arrays.asList(p.getString("title"), p.getString("description"), p.getString("category"), p.getString("type"),
                        p.getString("status"), p.getString("uploader_id"), p.getString("uploader_name"),
                        p.getString("community_id"), p.getString("community_name"), p.getString("spotify_url")));
        assertEquals(2L, (long) p.getLong("uploader_level"));
        assertTrue(p.getTimestamp("created_at") != null);

        click(main, R.id.btnNavHome);
        // The new post must be the first card in the home feed.
        assertEquals("Merhaba", ((TextView) card(main).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void countersFollowTypingAndStopAtTheLimits() {
        Activity up = openUpload();
        assertEquals("0 / 300", text(up, R.id.tvTitleCounter));
        type(up, R.id.etTitle, "Merhaba");
        assertEquals("7 / 300", text(up, R.id.tvTitleCounter));
        // Typing 400 characters is clipped to 300 by the title field, and the counter stops at
        // "300 / 300".
        type(up, R.id.etTitle, new String(new char[400]).replace('\0', 'a'));
        assertEquals(300, text(up, R.id.etTitle).length());
        assertEquals("300 / 300", text(up, R.id.tvTitleCounter));
        // At the limit the counter switches to the colour 0xFFFF7043.
        assertEquals(0xFFFF7043, ((TextView) up.findViewById(R.id.tvTitleCounter)).getCurrentTextColor());
        // The description field's limit is 30000, so one extra character is dropped.
        type(up, R.id.etDescriptionText, new String(new char[30001]).replace('\0', 'a'));
        assertEquals("30000 / 30000", text(up, R.id.tvDescCounter));
    }

    @Test
    @Config(shadows = FdImageDecoder.class)
    public void imagePostIsResizedToJpegInStorage() throws Exception {
        Activity up = openUpload();
        String uid = FirebaseAuth.getInstance().getUid();
        click(up, R.id.typeMedia);
        File f = new File(up.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 2160×100 PNG is expected to come back as 1080×50, which means scaled by one half
            // with the aspect ratio kept.
            Bitmap.createBitmap(2160, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(up, Uri.fromFile(f));
        // The placeholder hides once an image is chosen.
        assertEquals(View.GONE, up.findViewById(R.id.layoutImagePlaceholder).getVisibility());
        post(up, "Foto", "", 0);

        DocumentSnapshot p = onlyPost();
        assertEquals("image", p.getString("type"));
        String url = p.getString("image_url");
        // The stored URL points at the local storage emulator under images/<uid>/post_<n>.jpg.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/.*/images/" + uid + "/post_\\d+\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the image bounds are decoded, so no bitmap is allocated.
        o.inJustDecodeBounds = true;
        byte[] jpg;
        try (InputStream in = new URL(url).openStream()) {
            jpg = in.readAllBytes();
        }
        BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
        // Bytes 0xFF 0xD8 are the JPEG start-of-image marker, which proves the PNG was re-encoded
        // as JPEG.
        assertEquals(Arrays.asList(1080, 50, 0xFF, 0xD8), Arrays.asList(o.outWidth, o.outHeight, jpg[0] & 0xFF, jpg[1] & 0xFF));
    }

    @Test
    public void videoPostOfTenMinutesGoesToStorage() throws Exception {
        Activity up = openUpload();
        String uid = FirebaseAuth.getInstance().getUid();
        // A 5-byte clip of exactly 600000 ms (ten minutes) sits on the duration limit and is
        // accepted.
        pick(up, video(up, "clip.mp4", 5, 10 * 60 * 1000));
        // A refused pick after it leaves the video chosen.
        pick(up, shared(up, "big.jpg", 10L * 1024 * 1024 + 1));
        post(up, "Video", "", 0);

        DocumentSnapshot p = onlyPost();
        assertEquals("video", p.getString("type"));
        String url = p.getString("video_url");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/.*/videos/" + uid + "/video_\\d+\\.mp4"));
        try (InputStream in = new URL(url).openStream()) {
            // The video is stored byte for byte: all 5 bytes come back.
            assertEquals(5, in.readAllBytes().length);
        }
    }

    @Test
    public void tooLargeOrTooLongFilesAreRefused() throws Exception {
        Activity up = openUpload();
        // One byte over 10 MB for a photo, one over 100 MB for a video and one millisecond over
        // ten minutes are each refused with their own message.
        pick(up, shared(up, "big.jpg", 10L * 1024 * 1024 + 1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fotoğraf en fazla 10 MB"));
        pick(up, video(up, "big.mp4", 100L * 1024 * 1024 + 1, 1000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video en fazla 100 MB"));
        pick(up, video(up, "long.mp4", 5, 10 * 60 * 1000 + 1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Video en fazla 10 dakika"));
        // The visible placeholder shows that none of the refused files was kept, so the post falls
        // back to a text post.
        assertEquals(View.VISIBLE, up.findViewById(R.id.layoutImagePlaceholder).getVisibility());
        post(up, "Metin", "", 0);
        assertEquals("text", onlyPost().getString("type"));
    }

    @Test
    public void musicPostTakesTheLinkFieldElseTheDescription() {
        MainActivity main = signUp("Ayse");
        Activity up = LoginTest.openFromNav(main, R.id.btnNavUpload);
        click(up, R.id.typeMusic);
        assertEquals(View.VISIBLE, up.findViewById(R.id.containerMusic).getVisibility());
        // The link field is normalised to an embed URL: the "intl-tr" segment and the query are
        // dropped. It wins over the album link in the description.
        type(up, R.id.etSpotifyUrl, "https://open.spotify.com/intl-tr/track/abc123?si=x");
        post(up, "Şarkı", "https://open.spotify.com/album/zzz", 3);
        assertEquals("https://open.spotify.com/embed/track/abc123", onlyPost().getString("spotify_url"));

        // The first post is removed so that onlyPost finds just the second one.
        db.collection("posts").document(onlyPost().getId()).delete();
        up = LoginTest.openFromNav(main, R.id.btnNavUpload);
        // The new screen's link field is empty, so the spotify: URI in the description is turned
        // into an album embed URL.
        post(up, "Albüm", "Dinleyin: spotify:album:xyz9", 3);
        assertEquals("https://open.spotify.com/embed/album/xyz9", onlyPost().getString("spotify_url"));
    }

    @Test
    public void codePostFromTheEditorRunsFullScreenFromTheFeed() {
        MainActivity main = signUp("Ayse");
        Activity up = LoginTest.openFromNav(main, R.id.btnNavUpload);
        click(up, R.id.typeCode);
        Activity ed = editor(up);
        type(ed, R.id.etEditor, "<div id='kutu'>\nMerhaba\n</div>");
        // The gutter numbers one line per newline: three lines give "1\n2\n3".
        assertEquals("1\n2\n3", text(ed, R.id.tvLineNumbers));
        EditText editor = ed.findViewById(R.id.etEditor);
        // Colour spans over the opening tag show syntax highlighting.
        assertTrue(editor.getText().getSpans(0, 4, android.text.style.ForegroundColorSpan.class).length > 0);
        click(ed, R.id.tabCss);
        // Each tab keeps its own buffer: CSS starts empty, and returning to HTML restores the HTML
        // text.
        assertEquals("", text(ed, R.id.etEditor));
        type(ed, R.id.etEditor, "#kutu { color: red; }");
        click(ed, R.id.tabJs);
        type(ed, R.id.etEditor, "alert(1);");
        click(ed, R.id.tabHtml);
        assertEquals("<div id='kutu'>\nMerhaba\n</div>", text(ed, R.id.etEditor));
        click(ed, R.id.btnEditorPreview);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.editorPreviewContainer).getVisibility());
        String page = loaded(ed.findViewById(R.id.webEditorPreview));
        // The preview page wraps the CSS in a style tag and the JS in a script tag around the
        // HTML.
        assertTrue(page.contains("<style>#kutu { color: red; }</style>") && page.contains("Merhaba") && page.contains("<script>alert(1);</script>"));
        click(ed, R.id.btnEditorSave);
        // The editor's saved result is handed back so that the upload screen marks the code as
        // ready.
        giveBack(up, ed);
        assertEquals(View.VISIBLE, up.findViewById(R.id.tvCodeStatus).getVisibility());
        post(up, "Kutu", "", 0);
        DocumentSnapshot p = onlyPost();
        assertEquals(Arrays.asList("code", "<div id='kutu'>\nMerhaba\n</div>", "#kutu { color: red; }", "alert(1);"),
                Arrays.asList(p.getString("type"), p.getString("code_html"), p.getString("code_css"), p.getString("code_js")));

        click(main, R.id.btnNavHome);
        card(main).findViewById(R.id.btnCodeFullscreen).performClick();
        Activity view = follow(main);
        assertEquals("Kutu", text(view, R.id.tvCodeViewTitle));
        WebView web = view.findViewById(R.id.webCodeFull);
        // Fullscreen from the feed must load exactly the page the editor previewed.
        assertEquals(page, loaded(web));
        // The WebView is blanked first, so the equal page after Reload proves Reload loaded it
        // again.
        web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        click(view, R.id.btnCodeViewReload);
        assertEquals(page, loaded(web));
        click(view, R.id.btnCodeViewBack);
        // The back button finishes the code view.
        assertTrue(view.isFinishing());
    }

    @Test
    public void reopenedEditorKeepsTheCodeAndBackCancels() {
        Activity up = openUpload();
        Activity ed = editor(up);
        type(ed, R.id.etEditor, "<b>ilk</b>");
        click(ed, R.id.tabJs);
        type(ed, R.id.etEditor, "x();");
        click(ed, R.id.btnEditorSave);
        giveBack(up, ed);

        ed = editor(up);
        // Reopening the editor starts from the code saved before.
        assertEquals("<b>ilk</b>", text(ed, R.id.etEditor));
        type(ed, R.id.etEditor, "");
        // Back discards the cleared HTML. The screen finishes, and the result handed back leaves
        // the saved code in place.
        click(ed, R.id.btnEditorBack);
        assertTrue(ed.isFinishing());
        giveBack(up, ed);
        ed = editor(up);
        // Saving again without edits keeps both the HTML and the JS buffers.
        click(ed, R.id.btnEditorSave);
        giveBack(up, ed);
        post(up, "Kod", "", 0);
        assertEquals(Arrays.asList("<b>ilk</b>", "x();"), Arrays.asList(onlyPost().getString("code_html"), onlyPost().getString("code_js")));
    }

    @Test
    public void anonymousPostHidesTheAuthorAndKeepsThemApart() {
        MainActivity main = signUp("Ayse");
        Activity up = LoginTest.openFromNav(main, R.id.btnNavUpload);
        String uid = FirebaseAuth.getInstance().getUid();
        click(up, R.id.switchAnonymous);
        post(up, "Sır", "", 0);
        DocumentSnapshot p = onlyPost();
        // The public post hides the author: the name is "Anonim", the id is empty and is_anonymous
        // is true.
        assertEquals(Arrays.asList("Anonim", "", true), Arrays.asList(p.getString("uploader_name"), p.getString("uploader_id"), p.getBoolean("is_anonymous")));
        DocumentSnapshot link = doc("anon_authors/post_" + p.getId());
        // The author is kept apart in anon_authors under "post_" plus the post id.
        assertEquals(Arrays.asList(uid, p.getId()), Arrays.asList(link.getString("author_id"), link.getString("post_id")));

        // When the author link is refused, the anonymous post is not saved either.
        FirestoreReset.deny("anon_authors");
        // A new upload screen after writes to anon_authors are refused.
        Activity again = LoginTest.openFromNav(main, R.id.btnNavUpload);
        click(again, R.id.switchAnonymous);
        type(again, R.id.etTitle, "Sır 2");
        ((RadioGroup) again.findViewById(R.id.radioCategory)).getChildAt(0).performClick();
        click(again, R.id.btnSubmit);
        // The screen stays open on failure, so this waits for the error status instead of
        // finishing.
        waitUntil(() -> ((TextView) again.findViewById(R.id.tvStatus)).getText().toString().startsWith("Hata"));
        // Only the first anonymous post exists, so the failed one left no post behind.
        assertEquals(1, db.collection("posts").get().getResult().size());
    }

    @Test
    public void pickerListsJoinedCommunities() {
        Activity up = openUpload();
        String uid = FirebaseAuth.getInstance().getUid();
        click(up, R.id.btnPickCommunity);
        // With no memberships, the picker shows a toast instead of a list.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Henüz bir topluluğa katılmadın"));

        Map<String, Object> c = new HashMap<>();
        c.put("name", "Kodcular");
        c.put("icon_url", "");
        c.put("member_count", 3);
        db.collection("communities").document("kod").set(c);
        Map<String, Object> m = new HashMap<>();
        m.put("community_id", "kod");
        m.put("user_id", uid);
        // The membership document id is the community id plus "_" plus the uid, and it links the
        // user to "kod".
        db.collection("community_members").document("kod_" + uid).set(m);
        click(up, R.id.btnPickCommunity);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.rvPickerCommunities);
        View row = rv.getChildAt(0);
        assertEquals(1, rv.getAdapter().getItemCount());
        // member_count 3 is shown on the row as "3 üye".
        assertEquals("3 üye", ((TextView) row.findViewById(R.id.tvPickerMembers)).getText().toString());
        row.performClick();
        // Choosing the row puts the community name on the picker button; the post then carries
        // both the id and the name.
        assertEquals("Kodcular", text(up, R.id.btnPickCommunity));
        post(up, "Topluluk", "", 0);
        assertEquals(Arrays.asList("kod", "Kodcular"), Arrays.asList(onlyPost().getString("community_id"), onlyPost().getString("community_name")));
    }

    @Test
    public void mistakesGiveTheirMessageAndPostNothing() {
        Activity up = openUpload();
        // Checks run in order: title first, then category, then code length. Each failure gives
        // its own toast.
        click(up, R.id.btnSubmit);
        assertEquals("Lütfen bir başlık yaz", ShadowToast.getTextOfLatestToast());
        type(up, R.id.etTitle, "Başlık");
        click(up, R.id.btnSubmit);
        assertEquals("Lütfen bir kategori seçin", ShadowToast.getTextOfLatestToast());
        Activity ed = editor(up);
        // One character over CodeRunner.MAX_PART_LENGTH in the HTML part is saved from the editor
        // but refused at submit.
        type(ed, R.id.etEditor, new String(new char[CodeRunner.MAX_PART_LENGTH + 1]).replace('\0', 'a'));
        click(ed, R.id.btnEditorSave);
        giveBack(up, ed);
        ((RadioGroup) up.findViewById(R.id.radioCategory)).getChildAt(0).performClick();
        click(up, R.id.btnSubmit);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kod çok uzun"));
        // No post was written and the screen stays open.
        assertTrue(db.collection("posts").get().getResult().isEmpty());
        assertFalse(up.isFinishing());
    }

    @Test
    public void unreadBadgeCountsConversations() {
        Activity up = openUpload();
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> c = new HashMap<>();
        c.put("participants", Arrays.asList(uid, "veli"));
        // The unread count for this user is stored in the field "unread_" plus the uid.
        c.put("unread_" + uid, 3);
        db.collection("conversations").document("a").set(c);
        idle();
        TextView badge = up.findViewById(R.id.tvNavMessageBadge);
        // One conversation with 3 unread shows "3".
        assertEquals("3", badge.getText().toString());
        db.collection("conversations").document("b").set(c);
        db.collection("conversations").document("a").update("unread_" + uid, 97);
        idle();
        // The counts are summed: b has 3 and a has 97, making 100, which is above 99 and shows
        // "99+".
        assertEquals("99+", badge.getText().toString());
        db.collection("conversations").document("a").update("unread_" + uid, 0);
        db.collection("conversations").document("b").update("unread_" + uid, 0);
        idle();
        // With every count at zero the badge is hidden rather than showing "0".
        assertEquals(View.GONE, badge.getVisibility());
    }

    private Activity openUpload() {
        return LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavUpload);
    }

    /** Fills the form, picks the category at that index and posts; waits until the screen closes. */
    private static void post(Activity up, String title, String desc, int category) {
        type(up, R.id.etTitle, title);
        type(up, R.id.etDescriptionText, desc);
        ((RadioGroup) up.findViewById(R.id.radioCategory)).getChildAt(category).performClick();
        // The category is clicked before submit because submit refuses a post without one.
        click(up, R.id.btnSubmit);
        // The wait blocks until the upload finishes and the screen closes, so the document is
        // committed.
        waitUntil(up::isFinishing);
    }

    private DocumentSnapshot onlyPost() {
        List<DocumentSnapshot> posts = db.collection("posts").get().getResult().getDocuments();
        // Exactly one post must exist; any other count fails here.
        assertEquals(1, posts.size());
        return posts.get(0);
    }

    /** Answers the media picker the upload screen started with the chosen file. */
    private static void pick(Activity up, Uri uri) {
        click(up, R.id.btnPickImage);
        // Takes the pending startActivityForResult request from the upload screen and answers it
        // with RESULT_OK and the Uri as data.
        Intent request = shadowOf(up).getNextStartedActivityForResult().intent;
        shadowOf(up).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A video shared through the app's FileProvider, with the duration the media reader gives. */
    private static Uri video(Activity a, String name, long size, long durationMs) throws Exception {
        Uri uri = shared(a, name, size);
        // The duration is keyed by the data source for the same Uri the app will read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return uri;
    }

    /** A file of that size, as the app's FileProvider serves it to a picker. */
    private static Uri shared(Activity a, String name, long size) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(new File(a.getExternalFilesDir("Pictures"), name), "rw")) {
            // setLength makes a file of the exact size without writing its content, even for sizes
            // over 100 MB.
            r.setLength(size);
        }
        // The content Uri names the file by the provider path.
        return Uri.parse("content://com.evlevan.len.provider/pictures/" + name);
    }

    private static Activity editor(Activity up) {
        click(up, R.id.btnOpenCodeEditor);
        return follow(up);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void giveBack(Activity to, Activity done) {
        // Returns the editor's result code and result intent to the upload screen, matched by the
        // intent that started the editor.
        shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static View card(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.rvHomeFeed);
        // Idling first lets the feed bind its items, so position 0 has a view holder.
        idle();
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String loaded(WebView web) {
        // Returns the HTML of the last loadDataWithBaseURL call, which is what both the preview
        // and fullscreen WebViews receive.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
