/*
 * Robolectric tests of CropActivity and of the full-screen image and video viewer opened from the
 * home feed. Geometry is read by mapping the drawable's bounds through the view's image matrix
 * (shown), and gestures are synthesized with touch and doubleTap, each event followed by idle().
 * The crop tests feed a 40 x 20 JPEG written to the cache. The viewer tests upload to
 * FirebaseStorage, write a post pointing at the download URL, and open it from the feed.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crop screen and the full-screen image / video viewer. */
public class ScreensTest extends AppTest {

    @Test
    public void cropFillsMovesScalesTurnsAndReturnsTheShownJpeg() throws IOException {
        // The picked image is 40 x 20, so filling the view has to overflow on at least one side,
        // as the next assertion requires.
        Activity crop = open(cropIntent().putExtra("image_uri", picked()));
        ImageView img = crop.findViewById(R.id.imgCrop);
        RectF shown = shown(img);
        assertTrue(shown.left <= 0 && shown.top <= 0 && shown.right >= img.getWidth() && shown.bottom >= img.getHeight());
        assertTrue(shown.left < 0 || shown.top < 0);

        // A one-finger drag of +30, −10 must move the image by exactly that.
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        touch(img, MotionEvent.ACTION_MOVE, 130, 90);
        touch(img, MotionEvent.ACTION_UP, 130, 90);
        RectF moved = shown(img);
        assertEquals(shown.left + 30, moved.left, 0.01);
        assertEquals(shown.top - 10, moved.top, 0.01);

        // Two fingers going from 100 px to 200 px apart double the image about their midpoint.
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        // The shift places pointer index 1 in the action, so the event reports the second finger
        // going down.
        touch(img, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(img, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        touch(img, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        touch(img, MotionEvent.ACTION_UP, 100, 100);
        RectF scaled = shown(img);
        assertEquals(moved.width() * 2, scaled.width(), 0.01);
        // The midpoint goes from 150 to 200 as the gap doubles, and scaling happens about the new
        // one. For example, moved.left = −50 gives 200 − 250 × 2 = −300.
        assertEquals(200 - (200 - moved.left) * 2, scaled.left, 0.01);
        // Both fingers drift 20 px, one lifts and the other drags on 10 px: the image moves those 10.
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        touch(img, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(img, MotionEvent.ACTION_MOVE, 120, 100, 220, 100);
        touch(img, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 100, 220, 100);
        // After the lift, the drag starts again from the remaining finger at 120. It does not go
        // back to its 100 start point, so the image moves 10 and not 30.
        touch(img, MotionEvent.ACTION_MOVE, 130, 100);
        touch(img, MotionEvent.ACTION_UP, 130, 100);
        RectF dragged = shown(img);
        assertEquals(scaled.left + 10, dragged.left, 0.01);

        // Rotating swaps width and height and turns the image about the view centre. The old x
        // offset from the centre becomes the new y offset, which is what the centre assertion
        // checks.
        click(crop, R.id.btnRotate);
        RectF turned = shown(img);
        assertEquals(dragged.width(), turned.height(), 0.01);
        assertEquals(dragged.centerX(), img.getWidth() / 2f + turned.centerY() - img.getHeight() / 2f, 0.01);

        click(crop, R.id.btnCropDone);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        byte[] bytes = shadowOf(crop).getResultIntent().getByteArrayExtra("image_bytes");
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The result has the view's size, not the source's, so what is returned is the image as
        // framed on screen.
        assertEquals(img.getWidth(), result.getWidth());
        assertEquals(img.getHeight(), result.getHeight());
    }

    @Test
    public void cropCancelsAndClosesWithoutAReadableImage() throws IOException {
        Activity crop = open(cropIntent().putExtra("image_uri", picked()));
        click(crop, R.id.btnCropCancel);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // With no image_uri, or one that cannot be read, the screen finishes as soon as it opens.
        assertTrue(open(cropIntent()).isFinishing());
        assertTrue(open(cropIntent().putExtra("image_uri", "file:///nonexistent.jpg")).isFinishing());
    }

    @Test
    public void feedImageOpensZoomableFullScreen() {
        signUp("Ayse");
        // An empty video URL makes feedWith write the post as an image post.
        String url = upload("images/a.jpg", jpeg());
        Activity feed = feedWith(url, "");
        View card = card(feed);
        card.findViewById(R.id.imgPost).performClick();
        Activity full = follow(feed);
        ZoomableImageView img = full.findViewById(R.id.imgFullScreen);
        waitUntil(() -> img.getDrawable() != null);
        // Advancing the clock 500 ms lets any fade-in run, so alpha can be expected at 1.
        play(500);
        assertEquals(1f, img.getAlpha(), 0f);
        assertEquals(View.GONE, full.findViewById(R.id.playerView).getVisibility());
        // Fitted: 40 x 20 across the 320 px width, centred.
        RectF fit = shown(img);
        assertEquals(0, fit.left, 0.01);
        assertEquals(img.getWidth(), fit.right, 0.01);
        assertEquals(img.getHeight() / 2f, fit.centerY(), 0.01);

        // A double tap zooms 2.5 times; a drag then pans, but never past the image's edge.
        doubleTap(img);
        assertEquals(fit.width() * 2.5f, shown(img).width(), 0.01);
        touch(img, MotionEvent.ACTION_DOWN, 100, 100);
        touch(img, MotionEvent.ACTION_MOVE, 1000, 100);
        touch(img, MotionEvent.ACTION_UP, 1000, 100);
        assertEquals(0, shown(img).left, 0.01);
        // A second of clock time separates the next double tap from the earlier touches.
        play(1000);
        doubleTap(img);
        // The second double tap must restore exactly the fitted rectangle.
        assertEquals(fit, shown(img));

        // A pinch out from the fit about the centre keeps the image centred; when the first finger
        // lifts, the other one pans on from where it is.
        play(1000);
        float y = img.getHeight() / 2f;
        // Fingers at 110 and 210 have their midpoint at 160, the centre of the 320 px view.
        // Spreading each by 50, 100 and 150 keeps that midpoint, so the image stays centred.
        touch(img, MotionEvent.ACTION_DOWN, 110, y);
        touch(img, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, y, 210, y);
        for (int d = 50; d <= 150; d += 50) touch(img, MotionEvent.ACTION_MOVE, 110 - d, y, 210 + d, y);
        RectF pinched = shown(img);
        assertTrue(pinched.width() > fit.width() * 1.5f);
        assertEquals(fit.centerX(), pinched.centerX(), 0.01);
        // Without the index shift this lifts pointer 0. The remaining finger at 360 then moves to
        // 350, which pans by −10.
        touch(img, MotionEvent.ACTION_POINTER_UP, -40, y, 360, y);
        touch(img, MotionEvent.ACTION_MOVE, 350, y);
        assertEquals(pinched.centerX() - 10, shown(img).centerX(), 0.01);

        click(full, R.id.btnClose);
        assertTrue(full.isFinishing());
    }

    @Test
    public void feedVideoOpensFullScreenPlayer() {
        signUp("Ayse");
        // Four zero bytes are not a playable video; only the player's URI and play state are
        // checked.
        String url = upload("videos/v.mp4", new byte[]{0, 0, 0, 0});
        Activity feed = feedWith("", url);
        card(feed).findViewById(R.id.btnFullScreen).performClick();
        Activity full = follow(feed);
        StyledPlayerView player = full.findViewById(R.id.playerView);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.imgFullScreen).getVisibility());
        assertEquals(Uri.parse(url), player.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayer().getPlayWhenReady());
        // Pausing the activity must clear playWhenReady.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(full);
        assertTrue(!player.getPlayer().getPlayWhenReady());
        click(full, R.id.btnClose);
        assertTrue(full.isFinishing());
    }

    // ----- helpers -----

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 x 20 bitmap whose pixels are all zero, compressed to JPEG.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Intent cropIntent() { return new Intent(RuntimeEnvironment.getApplication(), CropActivity.class); }

    /** A picked image: a JPEG file in the app's cache, as a file: Uri string. */
    private static String picked() throws IOException {
        // The same cache file is overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(jpeg()); }
        return Uri.fromFile(file).toString();
    }

    private static String upload(String path, byte[] bytes) {
        // Uploads the bytes, waits for the put, then waits for and returns the download URL.
        StorageReference ref = FirebaseStorage.getInstance("gs://x").getReference().child(path);
        Task<?> put = ref.putBytes(bytes);
        waitUntil(put::isComplete);
        Task<Uri> url = ref.getDownloadUrl();
        waitUntil(url::isComplete);
        return url.getResult().toString();
    }

    /** Writes an approved post as UploadActivity does, then opens the app again; returns its home feed. */
    private Activity feedWith(String imageUrl, String videoUrl) {
        // The signed-in user's name and avatar from SessionManager make the post look like their
        // own upload; the type is "video" only when a video URL is given.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        writePost(FirebaseAuth.getInstance().getUid(), session.getUsername(), "Başlık", "description", "Açıklama",
                "category", Categories.DEFAULT, "uploader_avatar", session.getAvatar(), "community_id", "",
                "community_name", "", "type", videoUrl.isEmpty() ? "image" : "video", "video_url", videoUrl,
                "image_url", imageUrl);
        return Start.launch();
    }

    private static View card(Activity feed) {
        RecyclerView rv = feed.findViewById(R.id.rvHomeFeed);
        // Waits for the first card to be laid out and returns it.
        waitUntil(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    /** Where the image's bounds land in the view, through the view's image matrix. */
    private static RectF shown(ImageView img) {
        RectF r = new RectF(img.getDrawable().getBounds());
        // A copy of the image matrix maps the drawable's bounds into view coordinates.
        new Matrix(img.getImageMatrix()).mapRect(r);
        return r;
    }

    private static void doubleTap(View v) {
        // Two down/up pairs 100 ms apart at the same point form one double tap.
        long t = android.os.SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 160, 235, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 160, 235, 0));
        }
    }

    /** Sends a touch event with one pointer per x, y pair. */
    private static void touch(View v, int action, float... xy) {
        // Pointer ids match their indices from 0 to n − 1. An odd trailing coordinate is ignored,
        // and every event uses time 0, pressure 1 and size 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    /**
     * Advances the main looper's clock by ms, running any delayed tasks that fall due.
     */
    private static void play(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
