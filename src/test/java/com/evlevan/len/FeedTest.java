/*
 * Robolectric tests drive the home screen of MainActivity through its views: posts, stories,
 * blocks and conversations are written to the test database, a user signs up, and the asserts read
 * back adapter counts, card titles, launched intents and stored documents. Post order in the
 * expected lists comes from the hotScore each test gives, so the numbers chosen decide which posts
 * fit on the first page of ten and which arrive on later pages. The helpers at the end scroll a
 * card into view, collect titles by scrolling, fake a pull-to-refresh, and build the test
 * documents.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {
    @Test
    public void feedRanksApprovedPostsAndLoadsNextPageOnScroll() {
        // Hot scores 10^1 to 10^12 put the posts in a strict order with P12 first; with ten cards
        // to a page, P2 and P1 can only come on the second page.
        for (int i = 1; i <= 12; i++) post("P" + i, Math.pow(10, i));
        // This post has the highest score of all, yet it is in none of the expected title lists,
        // so a pending status must keep it out of the feed.
        post("Bekleyen", 1e20, "status", "pending");
        MainActivity main = signUp("Ayse");
        // Thirteen posts are written, one is pending and twelve are approved, and the first page
        // holds ten of them.
        assertEquals(10, feed(main).getAdapter().getItemCount());
        // Home is tapped while the next page is asked for: the feed starts again from the top.
        card(main, 9);
        main.findViewById(R.id.btnNavHome).performClick();
        idle();
        // After Home, the adapter holds only the first page again: ten cards, not twelve.
        assertEquals(10, feed(main).getAdapter().getItemCount());
        List<String> first = scrollThrough(main);
        assertEquals(Arrays.asList("P12", "P11", "P10", "P9", "P8", "P7", "P6", "P5", "P4", "P3"), first.subList(0, 10));
        // The first pass's scrolling fetched the next page, so this second pass also visits the
        // cards at positions 10 and 11.
        assertEquals(Arrays.asList("P2", "P1"), scrollThrough(main).subList(10, 12));
    }

    @Test
    public void interestsMixTheirCategoryIntoTheFirstPageAndScrollingShowsTheRest() {
        // Twenty general posts with scores 101 to 120 all outrank the two category posts at 5, so
        // by score alone neither would reach the first page.
        for (int i = 1; i <= 20; i++) post("G" + i, 100 + i);
        post("Spor", 5, "category", "Spor");
        post("Muzik", 5, "category", "Müzik");
        MainActivity main = signUp("Ayse");
        Map<String, Object> interests = new HashMap<>();
        interests.put("Spor", 3);
        // Spor gets a positive weight and Müzik a negative one; only the positive weight should
        // earn a place on the first page.
        interests.put("Müzik", -2);
        db.collection("users").document(FirebaseAuth.getInstance().getUid()).update("interests", interests);
        click(main, R.id.btnNavHome);
        List<String> all = scrollThrough(main);
        // The first page: the eight top posts and the one of the liked category.
        assertTrue(all.subList(0, 9).contains("Spor"));
        assertFalse(all.subList(0, 9).contains("Muzik"));
        // Paging on from there skips none of the posts that did not fit on it.
        for (int n = 0; n < all.size(); ) {
            // Scrolling repeats until a pass returns no more titles than the one before, that is,
            // until no new page arrived.
            n = all.size();
            all = scrollThrough(main);
        }
        // There are 22 posts in all; a set size equal to the list size means no title was shown
        // twice, and 22 means none was skipped.
        assertEquals(22, new HashSet<>(all).size());
        assertEquals(22, all.size());
    }

    @Test
    public void blockedUploadersLeftOutAndHomeAndPullReload() {
        post("Veli", 10);
        post("Ali", 1, "uploader_id", "ali", "uploader_name", "Ali");
        // Ali's post ranks below Veli's (1 against 10), and the story from an hour ago gives the
        // stories row its one entry.
        story("Ali", 1);
        MainActivity main = signUp("Ayse");
        assertEquals(Arrays.asList("Veli", "Ali"), scrollThrough(main));
        RecyclerView stories = main.findViewById(R.id.rvStories);
        assertEquals(1, stories.getAdapter().getItemCount());
        Map<String, Object> block = new HashMap<>();
        block.put("blocker_id", FirebaseAuth.getInstance().getUid());
        block.put("blocked_id", "ali");
        block.put("blocked_name", "Ali");
        block.put("created_at", FieldValue.serverTimestamp());
        // The block's document id is the blocker's uid, an underscore and the blocked id.
        db.collection("blocks").document(FirebaseAuth.getInstance().getUid() + "_ali").set(block);
        click(main, R.id.btnNavHome);
        assertEquals(Collections.singletonList("Veli"), scrollThrough(main));
        assertEquals(0, stories.getAdapter().getItemCount());
        // A post written after the feed loaded shows only after the pull below, and its score of
        // 100 puts it first.
        post("Yeni", 100);
        pull(main);
        assertEquals(Arrays.asList("Yeni", "Veli"), scrollThrough(main));

        // Blocked from a card's menu, the uploader stays out of the pages that follow too.
        writePost("cem", "Cem", "Cem1", "hotScore", 80.0);
        // Cem1 at 80 lands on the first page; Cem2 at 5 ranks below every other post, so it could
        // only arrive on a later page.
        writePost("cem", "Cem", "Cem2", "hotScore", 5.0);
        // Eight posts scored 52 to 59 fill the first page with Yeni and Cem1, which pushes Veli
        // and Cem2 to the second page.
        for (int i = 2; i < 10; i++) post("Sayfa" + i, 50 + i);
        click(main, R.id.btnNavHome);
        int cem = 0;
        while (!"Cem1".equals(text(card(main, cem), R.id.tvTitle))) cem++;
        card(main, cem).findViewById(R.id.btnMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // The item is matched by its shown title, and its listener is called through the
            // shadow because the popup is not tapped on screen.
            if ("Bu kullanıcıyı engelle".contentEquals(item.getTitle())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        scrollThrough(main);
        // The first pass triggers the next page; this pass reads the feed once that page is in.
        List<String> rest = scrollThrough(main);
        // Ten cards are left: Yeni, the eight Sayfa posts and Veli, with Cem1 gone and Cem2 held
        // back from the page loaded after the block.
        assertEquals(10, rest.size());
        assertFalse(rest.contains("Cem2"));
    }

    @Test
    public void bottomBarAndCommunitiesOpenTheirScreens() {
        MainActivity main = signUp("Ayse");
        int[] ids = {R.id.btnNavUpload, R.id.btnNavSearch, R.id.btnNavMessages, R.id.btnNavProfile, R.id.btnCommunities};
        // These are parallel arrays, so the button at index i must open the screen at index i.
        Class<?>[] screens = {UploadActivity.class, SearchActivity.class, MessagesActivity.class, ProfileActivity.class, CommunitiesActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            assertTrue(screens[i].isInstance(follow(main)));
        }
    }

    @Test
    public void messageBadgeSumsUnreadOverConversations() {
        MainActivity main = signUp("Ayse");
        String me = FirebaseAuth.getInstance().getUid();
        conversation("c1", me, 2);
        conversation("c2", me, 3);
        // c1 and c2 give the signed-in user 2 + 3 = 5 unread messages; c3 belongs to another
        // participant, so its 7 is not counted.
        conversation("c3", "x", 7);
        idle();
        TextView badge = main.findViewById(R.id.tvNavMessageBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        // With both counts at zero the total is 0, and the badge is hidden rather than showing
        // "0".
        db.collection("conversations").document("c1").update("unread_" + me, 0);
        db.collection("conversations").document("c2").update("unread_" + me, 0);
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void storiesOfTheLastDayOpenTheViewer() {
        // A story from 25 hours ago is outside the last day, so only Bir and Iki are listed.
        story("Eski", 25);
        story("Bir", 2);
        story("Iki", 1);
        MainActivity main = signUp("Ayse");
        RecyclerView row = main.findViewById(R.id.rvStories);
        assertEquals(2, row.getAdapter().getItemCount());
        // Position 0 is the newest story (Iki, one hour ago), and the viewer then moves on to
        // older ones.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity viewer = follow(main);
        TextView name = viewer.findViewById(R.id.tvUsername);
        assertEquals("Iki", name.getText().toString());
        // Five seconds of looper time move the viewer to the next story with no tap.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Bir", name.getText().toString());
        viewer.findViewById(R.id.reverse).performClick();
        assertEquals("Iki", name.getText().toString());
        ProgressBar bar = viewer.findViewById(R.id.storyProgressBar);
        View skip = viewer.findViewById(R.id.skip);
        // While skip is held down, the progress bar stays where it was, even across ten seconds of
        // looper time.
        skip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        int held = bar.getProgress();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(held, bar.getProgress());
        // The release comes after a real 600 ms wait, and in that case it ends the hold and leaves
        // the viewer on Iki, as the assert below shows.
        try { Thread.sleep(600); } catch (InterruptedException e) { throw new RuntimeException(e); }
        skip.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();
        assertEquals("Iki", name.getText().toString());
        // A plain click on skip moves forward to Bir.
        skip.performClick();
        assertEquals("Bir", name.getText().toString());
        viewer.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void storyRowsKeepTheirOwnUsersAvatarsWhenScrolledBack() {
        // One image in Storage serves every user's avatar, under an address of their own.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 16x16 PNG is uploaded once and shared by all twelve users.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StorageReference avatar = FirebaseStorage.getInstance("gs://example-project.firebasestorage.app").getReference().child("avatars/s.png");
        UploadTask upload = avatar.putBytes(png.toByteArray());
        waitUntil(upload::isComplete);
        // Each user's address is the download URL, then "?" and that user's id, so every address
        // fetches the same image while the tags differ.
        String base = avatar.getDownloadUrl().getResult() + "?";
        for (int i = 0; i < 12; i++) {
            story("S" + i, 1);
            db.collection("users").document("s" + i).set(Collections.singletonMap("avatar_url", base + "s" + i));
        }
        MainActivity main = signUp("Ayse");
        RecyclerView row = main.findViewById(R.id.rvStories);
        // Scrolling far right and back recycles the row's views, so each rebound view must take
        // the avatar of the user it now shows.
        row.scrollBy(5000, 0);
        row.scrollBy(-5000, 0);
        idle();
        for (int i = 0; i < row.getChildCount(); i++) {
            View story = row.getChildAt(i);
            String name = ((TextView) story.findViewById(R.id.tvStoryUsername)).getText().toString();
            // The shown name lowercased is the user id that story() writes (S3 becomes s3), so the
            // tag must be base + "s3".
            assertEquals(base + name.toLowerCase(), story.findViewById(R.id.imgStoryProfile).getTag());
        }
    }

    // ---- the post card ----

    @Test
    public void cardShowsTitleAndDescriptionAndOpensDetail() {
        // new char[200] is 200 NUL characters; replace turns them into a string of 200 'a's.
        String longText = new String(new char[200]).replace('\0', 'a');
        String id = post("Baslik", 1, "description", longText);
        MainActivity main = signUp("Ayse");
        View card = card(main, 0);
        assertEquals("Baslik", text(card, R.id.tvTitle));
        assertEquals(longText, text(card, R.id.tvDescription));
        // Each of the three views must open the post detail screen carrying this post's id.
        for (int v : new int[]{R.id.tvReadMore, R.id.tvDescription, R.id.tvTitle}) {
            card.findViewById(v).performClick();
            Intent next = Start.nextStarted(main);
            assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(id, next.getStringExtra("post_id"));
        }
    }

    @Test
    public void cardShowsTimeAndCommunityBadge() {
        // created_at is set three hours back, so the card should read "3 hours ago".
        post("Baslik", 1, "created_at", new Timestamp(new java.util.Date(System.currentTimeMillis() - 3 * 3600 * 1000L)));
        MainActivity main = signUp("Ayse");
        View card = card(main, 0);
        assertEquals("3 hours ago", text(card, R.id.tvTime));
        // The post sets no community, so the badge reads "Genel" and links to the id "general".
        assertEquals("Genel", text(card, R.id.tvCommunityBadge));
        card.findViewById(R.id.layoutCommunityBadge).performClick();
        Intent next = Start.nextStarted(main);
        assertEquals(CommunityDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("general", next.getStringExtra("community_id"));
    }

    @Test
    public void videoPlaysMutedTogglesVolumeAndOpensFullScreenAsImagesDo() {
        // Both media addresses point at local port 1.
        post("Video", 10, "type", "video", "video_url", "http://127.0.0.1:1/v.mp4");
        post("Resim", 1, "type", "image", "image_url", "http://127.0.0.1:1/p.jpg");
        MainActivity main = signUp("Ayse");
        View card = card(main, 0);
        StyledPlayerView video = card.findViewById(R.id.videoPost);
        // A small scroll of 10 px makes the video card on screen start playing.
        feed(main).smoothScrollBy(0, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(video.getPlayer().getPlayWhenReady());
        // The player starts muted, at volume 0, and the volume button raises it to 1.
        assertEquals(0f, video.getPlayer().getVolume(), 0f);
        card.findViewById(R.id.btnVolume).performClick();
        assertEquals(1f, video.getPlayer().getVolume(), 0f);
        card.findViewById(R.id.btnFullScreen).performClick();
        Intent next = Start.nextStarted(main);
        assertEquals(FullScreenImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/v.mp4", next.getStringExtra("video_url"));
        card(main, 1).findViewById(R.id.imgPost).performClick();
        next = Start.nextStarted(main);
        assertEquals(FullScreenImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/p.jpg", next.getStringExtra("image_url"));
    }

    @Test
    public void scrollingToTheNextVideoHoldsTheOneStillBuffering() {
        post("V1", 10, "type", "video", "video_url", "http://127.0.0.1:1/v1.mp4");
        post("V2", 5, "type", "video", "video_url", "http://127.0.0.1:1/v2.mp4");
        MainActivity main = signUp("Ayse");
        com.google.android.exoplayer2.Player first = ((StyledPlayerView) card(main, 0).findViewById(R.id.videoPost)).getPlayer();
        feed(main).smoothScrollBy(0, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(first.getPlayWhenReady());
        // playWhenReady is true while isPlaying is false, which is the still-buffering state the
        // test name refers to.
        assertFalse(first.isPlaying());
        com.google.android.exoplayer2.Player second = ((StyledPlayerView) card(main, 1).findViewById(R.id.videoPost)).getPlayer();
        feed(main).smoothScrollBy(0, 10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(second.getPlayWhenReady());
        // Once the feed scrolls to the second video, that player takes playWhenReady and the first
        // one, still buffering, loses it.
        assertFalse(first.getPlayWhenReady());
    }

    @Test
    public void spotifyEmbedAndCodeRunInTheCard() {
        // CSS and JS are empty, so only the HTML reaches the WebView.
        post("Kod", 10, "type", "code", "code_html", "<b>hi</b>", "code_css", "", "code_js", "");
        post("Sarki", 1, "spotify_url", "https://open.spotify.com/embed/track/abc");
        MainActivity main = signUp("Ayse");
        View code = card(main, 0);
        code.findViewById(R.id.btnRunCode).performClick();
        WebView web = code.findViewById(R.id.webCode);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The shadow records the last loadDataWithBaseURL call, and the page it built must contain
        // the post's HTML.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>hi</b>"));
        code.findViewById(R.id.btnCodeFullscreen).performClick();
        Intent next = Start.nextStarted(main);
        assertEquals(CodeViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("<b>hi</b>", next.getStringExtra("code_html"));
        View song = card(main, 1);
        WebView sp = song.findViewById(R.id.webSpotify);
        // The Spotify address is embedded in the loaded HTML page rather than loaded as a URL.
        assertTrue(shadowOf(sp).getLastLoadDataWithBaseURL().data.contains("https://open.spotify.com/embed/track/abc"));
    }

    @Test
    public void shownPostsCountOneViewEach() {
        String a = post("A", 3);
        String b = post("B", 2);
        MainActivity main = signUp("Ayse");
        scrollThrough(main);
        // Three seconds of looper time pass after the scroll, and each shown post must then have
        // exactly one view, not one per bind.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1L, (long) doc("posts/" + a).getLong("views"));
        assertEquals(1L, (long) doc("posts/" + b).getLong("views"));
    }

    @Test
    public void votesChangeLikesAndAreLogged() {
        String id = post("A", 1, "likes", 5);
        MainActivity main = signUp("Ayse");
        View card = card(main, 0);
        // The post starts at 5 likes and an upvote takes it to 6.
        card.findViewById(R.id.btnUpvote).performClick();
        assertEquals(6L, (long) doc("posts/" + id).getLong("likes"));
        card.findViewById(R.id.btnDownvote).performClick();
        // Downvoting an upvoted post swaps the vote, a change of two: 6 goes to 4.
        assertEquals(4L, (long) doc("posts/" + id).getLong("likes"));
        assertEquals("4", text(card, R.id.tvLikes));
        assertTrue(new SessionManager(main).isDownvoted(id));
        card.findViewById(R.id.btnDownvote).performClick();
        // A second downvote withdraws it, so the count is back at 5.
        assertEquals(5L, (long) doc("posts/" + id).getLong("likes"));
        // Two reaction documents are logged for the post.
        assertEquals(2, db.collection("post_reactions").whereEqualTo("post_id", id).get().getResult().size());
    }

    @Test
    public void uploaderNameOpensProfileButNotOnAnonymousPosts() {
        post("Acik", 10);
        // An anonymous post has an empty uploader_id, so tapping its name shows a toast and starts
        // no screen.
        post("Gizli", 1, "is_anonymous", true, "uploader_id", "", "uploader_name", "Anonim");
        MainActivity main = signUp("Ayse");
        card(main, 0).findViewById(R.id.tvUploaderName).performClick();
        Intent next = Start.nextStarted(main);
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        // "veli" is the uploader id that post() writes.
        assertEquals("veli", next.getStringExtra("target_uid"));
        card(main, 1).findViewById(R.id.tvUploaderName).performClick();
        assertEquals("Bu gönderi anonim paylaşıldı.", ShadowToast.getTextOfLatestToast());
        assertTrue(Start.nextStarted(main) == null);
    }

    // ---- helpers ----

    private static RecyclerView feed(Activity main) { return main.findViewById(R.id.rvHomeFeed); }

    private static String text(View card, int id) { return ((TextView) card.findViewById(id)).getText().toString(); }

    /** Scrolls the card into view and returns it. */
    private static View card(Activity main, int position) {
        RecyclerView rv = feed(main);
        // scrollToPosition only asks for the scroll; the measure and layout that follow, at the
        // current size, lay out the children now so a holder exists for the position.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls down the whole feed, as a user would, and returns the titles it showed. */
    private static List<String> scrollThrough(Activity main) {
        List<String> titles = new ArrayList<>();
        // The item count is read again on each turn, so cards of a page added during this pass are
        // visited too.
        for (int i = 0; i < feed(main).getAdapter().getItemCount(); i++) titles.add(text(card(main, i), R.id.tvTitle));
        // Work queued by the last binds runs before the titles are returned.
        idle();
        return titles;
    }

    /** Pulls the feed down past the refresh distance. */
    private static void pull(Activity main) {
        ViewGroup sw = main.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // The touch goes down at y = 50 and moves in 30 px steps to 650, a 600 px drag.
        for (int y = 60; y <= 650; y += 30) sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        sw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
        // Robolectric draws no frames, so the spinner's end of animation, which calls the refresh
        // listener on a device, is signalled here.
        try {
            // View.onAnimationEnd is protected, so it is reached by reflection and called on the
            // spinner's ImageView child.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < sw.getChildCount(); i++) {
                if (sw.getChildAt(i) instanceof ImageView) end.invoke(sw.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            // If the method cannot be found or called, the test fails.
            throw new AssertionError(e);
        }
        idle();
    }

    private static MotionEvent touch(int action) {
        long t = SystemClock.uptimeMillis();
        // A single event at (10, 10) whose down and event times are both now.
        return MotionEvent.obtain(t, t, action, 10, 10, 0);
    }

    private void conversation(String id, String participant, long unread) {
        Map<String, Object> c = new HashMap<>();
        // The second participant is a fixed "z".
        c.put("participants", Arrays.asList(participant, "z"));
        c.put("last_message", "selam");
        // The unread key is "unread_" plus the participant, the same name the badge test later
        // sets to 0.
        c.put("unread_" + participant, unread);
        db.collection("conversations").document(id).set(c);
    }

    private void story(String username, int hoursAgo) {
        Map<String, Object> s = new HashMap<>();
        // userId is the username lowercased, which the avatar test relies on when it matches tags.
        s.put("userId", username.toLowerCase());
        s.put("username", username);
        s.put("userProfileImage", "");
        s.put("imageUrl", "");
        // The product is long because of the 1000L factor: 25 hours gives 90,000,000 ms before
        // now.
        s.put("timestamp", System.currentTimeMillis() - hoursAgo * 3600 * 1000L);
        db.collection("stories").add(s);
    }

    /** A post with the fields UploadActivity writes; extra key/value pairs replace them. */
    private String post(String title, double hotScore, Object... fields) {
        // copyOf adds two null slots after the caller's pairs, and they are filled with the
        // hotScore pair; the returned value is the post's id, which the tests compare with intent
        // extras.
        Object[] all = java.util.Arrays.copyOf(fields, fields.length + 2);
        all[fields.length] = "hotScore";
        all[fields.length + 1] = hotScore;
        return writePost("veli", "Veli", title, all);
    }
}
