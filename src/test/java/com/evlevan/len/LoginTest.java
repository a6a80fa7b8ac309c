/*
 * Tests sign-up, login, logout and profile editing under Robolectric. Each test checks the screen
 * that a step lands on and the Firestore user document that the step writes. Steps type into and
 * click views by id, then follow the activity that the click started. openFromNav wraps that pair
 * for navigation buttons, and the moderation and post-screen tests reuse it.
 */
package com.evlevan.len;

import android.app.Activity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {
    @Test
    public void signUpLandsOnFeedThenSignOutAndInAgain() {
        MainActivity main = signUp("Ayse");
        String uid = FirebaseAuth.getInstance().getUid();
        // Sign-up must create the users document under the new auth uid, with the name lowercased
        // into username_lower ("Ayse" gives "ayse"), the plain user role, zero karma, the online
        // status text and a last_active time.
        DocumentSnapshot user = doc("users/" + uid);
        assertEquals("ayse", user.getString("username_lower"));
        assertEquals("user", user.getString("role"));
        assertEquals(0L, (long) user.getLong("karma"));
        assertEquals("Çevrimiçi", user.getString("status"));
        assertNotNull(user.getTimestamp("last_active"));

        Activity profile = openFromNav(main, R.id.btnNavProfile);
        click(profile, R.id.btnLogout);
        Activity login = follow(profile);
        assertTrue(login instanceof LoginActivity);
        // Logging out must also rewrite the status on the same uid's document.
        assertEquals("Çevrimdışı", doc("users/" + uid).getString("status"));

        type(login, R.id.etEmail, "ayse@example.com");
        type(login, R.id.etPassword, "secret123");
        click(login, R.id.btnLogin);
        assertTrue(follow(login) instanceof MainActivity);
        // Logging back in with the sign-up email and password must put the same uid back into
        // SessionManager, not a new account's uid.
        assertEquals(uid, new SessionManager(login).getUserId());
    }

    @Test
    public void wrongPasswordAndTakenEmailKeepTheScreen() {
        signUp("Ayse");
        FirebaseAuth.getInstance().signOut();
        // With Firebase signed out, the launch lands on the screen that holds the email, password
        // and username fields used below.
        Activity login = Start.launch();
        type(login, R.id.etEmail, "ayse@example.com");
        type(login, R.id.etPassword, "wrong");
        click(login, R.id.btnLogin);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        type(login, R.id.etUsername, "Other");
        type(login, R.id.etPassword, "secret123");
        // The email field still holds the registered address, so registering again fails with the
        // registration-failure toast and the screen stays open.
        click(login, R.id.btnRegister);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kayıt başarısız"));
        assertTrue(!login.isFinishing());
        // Neither failure cleared the form, which now holds the right email and password, so the
        // same screen can still log in.
        click(login, R.id.btnLogin);
        assertTrue(follow(login) instanceof MainActivity);
    }

    @Test
    public void editProfileShowsOnProfile() {
        MainActivity main = signUp("Ayse");
        Activity profile = openFromNav(main, R.id.btnNavProfile);
        click(profile, R.id.btnEditProfile);
        Activity edit = follow(profile);
        type(edit, R.id.etUsername, "");
        click(edit, R.id.btnSave);
        assertTrue(!edit.isFinishing());
        type(edit, R.id.etUsername, "Ayse2");
        type(edit, R.id.etBio, "Merhaba");
        click(edit, R.id.btnSave);
        assertTrue(edit.isFinishing());
        // The profile is resumed by hand and the bio is then awaited, because the edit is read
        // back asynchronously.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        waitUntil(() -> "Merhaba".contentEquals(((TextView) profile.findViewById(R.id.tvBio)).getText()));
        assertEquals("ayse2", doc("users/" + FirebaseAuth.getInstance().getUid()).getString("username_lower"));
    }

    /**
     * Clicks a navigation button and returns the activity that the click started.
     */
    static Activity openFromNav(Activity from, int navId) {
        click(from, navId);
        return follow(from);
    }
}
