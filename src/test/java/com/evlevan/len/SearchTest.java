/*
 * Drives the search screen against seeded Firestore posts and users. The Explore grid shows the
 * newest approved posts. Typing filters posts by a prefix of their description, but only after a
 * typing pause. The accounts tab filters users by username prefix. The `post` helper gives each
 * post a distinct created_at second, so newest-first order is predictable. `pause` advances the
 * main looper far enough for the delayed search to run, and `titles` reads the grid back as a set
 * of titles.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {
    @Test
    public void exploreShowsTheFortyNewestApprovedPostsAndOpensOne() {
        // Posts P1 to P41 get seconds 1 to 41, so P1 is the oldest. The pending post at second 99
        // is the newest of all, yet it must not be shown.
        for (int i = 1; i <= 41; i++) post("P" + i, "", i);
        post("Bekleyen", "", 99).update("status", "pending");
        Activity search = openSearch(signUp("Ayse"));
        Set<String> expected = new HashSet<>();
        // Forty newest approved posts means P2 to P41: P1 is the 41st and drops off. A set is
        // compared, so the grid's order is not checked here.
        for (int i = 2; i <= 41; i++) expected.add("P" + i);
        assertEquals(expected, titles(search));

        GridView grid = search.findViewById(R.id.gridResults);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity detail = follow(search);
        // The detail screen must receive the id of the exact post at grid position 0.
        assertEquals(((PostModel) grid.getItemAtPosition(0)).getId(), detail.getIntent().getStringExtra("post_id"));
        // A hidden not-found label shows that the detail screen resolved that id.
        assertEquals(View.GONE, detail.findViewById(R.id.tvNotFound).getVisibility());
    }

    @Test
    public void postsTabMatchesDescriptionPrefixAfterAPause() {
        // Only A and B have descriptions starting with "Mer". C contains it but not at the start,
        // and D matches but is pending.
        post("A", "Merhaba dünya", 1);
        post("B", "Merdiven", 2);
        post("C", "Selam Mer", 3);
        post("D", "Mercan", 4).update("status", "pending");
        Activity search = openSearch(signUp("Ayse"));
        TextView count = search.findViewById(R.id.tvResultCount);
        type(search, R.id.etSearch, "M");
        pause();
        // A one-letter query leaves the result count hidden, even after the pause.
        assertEquals(View.GONE, count.getVisibility());
        type(search, R.id.etSearch, "Mer");
        idle();
        // idle runs only tasks that are due now, so the grid still holds the three approved
        // Explore posts (A, B, C). This proves the filter waits for the delay.
        assertEquals(3, titles(search).size());
        pause();
        // After the pause the "Mer" search has run and found A and B.
        assertEquals("2 sonuç bulundu", count.getText().toString());
        assertEquals(new HashSet<>(java.util.Arrays.asList("A", "B")), titles(search));
    }

    @Test
    public void accountsTabMatchesUsernamePrefixAndOpensTheProfile() {
        signUp("Aylin");
        String bora = switchToNewUser("Bora");
        switchToNewUser("Ayse");
        // A fresh MainActivity is opened for the last-created user, Ayse, so search runs as that
        // user.
        Activity search = openSearch((MainActivity) open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        TextView count = search.findViewById(R.id.tvResultCount);
        type(search, R.id.etSearch, "AY");
        click(search, R.id.tabAccounts);
        // Switching tabs searches at once, with no pause. "AY" matches both Aylin and Ayse, so
        // case is ignored and the signed-in user is listed too.
        assertEquals("2 kullanıcı bulundu", count.getText().toString());
        type(search, R.id.etSearch, "bo");
        pause();
        assertEquals("1 kullanıcı bulundu", count.getText().toString());
        GridView grid = search.findViewById(R.id.gridResults);
        View row = grid.getChildAt(0);
        assertEquals("Bora", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        grid.performItemClick(row, 0, 0);
        Activity profile = follow(search);
        assertTrue(profile instanceof UserProfileActivity);
        // The profile is opened for the uid that switchToNewUser returned for Bora.
        assertEquals(bora, profile.getIntent().getStringExtra("target_uid"));
    }

    private static Activity openSearch(MainActivity main) {
        return LoginTest.openFromNav(main, R.id.btnNavSearch);
    }

    /** The search waits for the user to stop typing. */
    private static void pause() {
        // Advances the main-looper clock by 400 ms so the delayed search callback runs; a longer
        // delay in the screen would make these assertions fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Set<String> titles(Activity search) {
        GridView grid = search.findViewById(R.id.gridResults);
        Set<String> out = new HashSet<>();
        for (int i = 0; i < grid.getCount(); i++) out.add(((PostModel) grid.getItemAtPosition(i)).getTitle());
        // Equal sizes mean no two grid items shared a title, so the set lost nothing.
        assertEquals(grid.getCount(), out.size());
        return out;
    }

    /** A post with the fields UploadActivity writes, created that many seconds into 2024. */
    private DocumentReference post(String title, String desc, int second) {
        // Every post has uploader "veli"/"Veli". The created_at seconds are a fixed base plus
        // `second`, so a larger `second` means a newer post.
        return db.collection("posts").document(writePost("veli", "Veli", title, "description", desc,
                "created_at", new Timestamp(1704067200L + second, 0)));
    }
}
