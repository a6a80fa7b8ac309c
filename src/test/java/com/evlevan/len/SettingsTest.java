/*
 * Exercises the settings screen, reached from the profile screen's settings button. Privacy
 * switches must be written to the user's Firestore document and read back on reopen. Palette
 * swatches must be stored in SessionManager and applied to the preview, the profile screen and a
 * freshly launched home screen. Chat theme and font are chosen from AlertDialog lists, and a
 * font-scale slider recreates open activities. Account deletion needs two confirmations and then
 * blocks login. The private helpers `button`, `item` and `swatch` each click and then idle, so
 * Firestore callbacks and posted work finish before the next assertion.
 */
package com.evlevan.len;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    @Test
    public void privacySwitchesAreSavedAndReadBack() {
        Activity profile = LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile);
        String uid = FirebaseAuth.getInstance().getUid();
        Activity settings = LoginTest.openFromNav(profile, R.id.btnSettings);
        // Each switch click saves on its own, which the toast confirms. Last-seen is turned on and
        // notifications off, while read receipts are left untouched.
        click(settings, R.id.switchLastSeen);
        click(settings, R.id.switchNotifications);
        assertEquals("Ayarlar kaydedildi", ShadowToast.getTextOfLatestToast());
        // The values are read straight from Firestore, not from the screen.
        assertEquals(true, doc("users/" + uid).getBoolean("hide_last_seen"));
        assertEquals(false, doc("users/" + uid).getBoolean("notifications_enabled"));

        // A second settings screen must restore all three switches from what was saved; the
        // untouched read-receipts switch reads back unchecked.
        Activity again = LoginTest.openFromNav(profile, R.id.btnSettings);
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchLastSeen)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchReadReceipts)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchNotifications)).isChecked());
    }

    @Test
    public void paletteColoursThemeThePreviewEveryScreenAndTheBottomBar() {
        MainActivity main = signUp("Ayse");
        Activity profile = LoginTest.openFromNav(main, R.id.btnNavProfile);
        Activity settings = LoginTest.openFromNav(profile, R.id.btnSettings);
        // Swatch indices are zero-based children of each palette layout. The colours they pick are
        // checked through SessionManager just below.
        swatch(settings, R.id.layoutThemeColorPalette, 6);
        swatch(settings, R.id.layoutGlobalBgPalette, 3);
        swatch(settings, R.id.layoutGlobalTextPalette, 4);
        SessionManager session = new SessionManager(settings);
        assertEquals("#2196F3", session.getAppThemeColor());
        assertEquals("#0D1117", session.getGlobalBackgroundColor());
        assertEquals("#FFEB3B", session.getGlobalTextColor());
        int theme = Color.parseColor("#2196F3"), bg = Color.parseColor("#0D1117"), text = Color.parseColor("#FFEB3B");
        MaterialCardView preview = settings.findViewById(R.id.previewPost);
        // The preview card repaints right away, before leaving settings.
        assertEquals(bg, preview.getCardBackgroundColor().getDefaultColor());
        assertEquals(text, ((TextView) preview.findViewById(R.id.tvUploaderName)).getCurrentTextColor());

        settings.finish();
        // Resuming the profile by hand drives its onResume; the next two assertions show the new
        // text and theme colours there.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        assertEquals(text, ((TextView) profile.findViewById(R.id.tvBio)).getCurrentTextColor());
        assertEquals(theme, ((ShapeableImageView) profile.findViewById(R.id.imgNavProfile)).getStrokeColor().getDefaultColor());

        // Start.launch builds a new launcher chain, so home is a new MainActivity created after
        // the colours were stored.
        Activity home = Start.launch();
        assertEquals(bg, ((ColorDrawable) ((ViewGroup) home.findViewById(android.R.id.content)).getBackground()).getColor());
        assertEquals(theme, ((ImageView) home.findViewById(R.id.imgNavHome)).getImageTintList().getDefaultColor());
    }

    @Test
    public void chatThemeChoiceIsStored() {
        Activity settings = LoginTest.openFromNav(LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile), R.id.btnSettings);
        click(settings, R.id.btnChangeChatTheme);
        // The third list entry is the "Sunset" theme, which is both stored and shown as the
        // current choice.
        item(2);
        assertEquals("Sunset", new SessionManager(settings).getChatTheme());
        assertEquals("Sunset", ((TextView) settings.findViewById(R.id.tvCurrentChatTheme)).getText().toString());
    }

    @Test
    public void fontChoiceIsAppliedOnScreens() {
        Activity profile = LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile);
        Activity settings = LoginTest.openFromNav(profile, R.id.btnSettings);
        click(settings, R.id.btnChangeFont);
        // Entry 1 is "Modern Font", stored as the asset path fonts/font.ttf.
        item(1);
        assertEquals("fonts/font.ttf", new SessionManager(settings).getSelectedFontPath());
        assertEquals("Modern Font", ((TextView) settings.findViewById(R.id.tvCurrentFont)).getText().toString());
        Typeface custom = ((TextView) LoginTest.openFromNav(Start.launch(), R.id.btnNavProfile).findViewById(R.id.tvBio)).getTypeface();
        // The shadow typeface keeps the asset path as its family name, which shows the custom font
        // was loaded from that path.
        assertEquals("fonts/font.ttf", ((ShadowLegacyTypeface) Shadow.extract(custom)).getFontDescription().getFamilyName());

        click(settings, R.id.btnChangeFont);
        // Entry 0 clears the stored path to null, and screens fall back to the bundled
        // R.font.myfont.
        item(0);
        assertEquals(null, new SessionManager(settings).getSelectedFontPath());
        Activity again = LoginTest.openFromNav(Start.launch(), R.id.btnNavProfile);
        assertEquals(ResourcesCompat.getFont(again, R.font.myfont), ((TextView) again.findViewById(R.id.tvBio)).getTypeface());
    }

    @Test
    public void fontScaleSliderRecreatesAtTheNewScale() {
        MainActivity main = signUp("Ayse");
        Activity settings = LoginTest.openFromNav(LoginTest.openFromNav(main, R.id.btnNavProfile), R.id.btnSettings);
        SeekBar seek = settings.findViewById(R.id.seekFontScale);
        // Progress 20 is the starting position. Setting 40 labels as "%120" and gives fontScale
        // 1.2 below.
        assertEquals(20, seek.getProgress());
        seek.setProgress(40);
        assertEquals("%120", ((TextView) settings.findViewById(R.id.tvFontScaleValue)).getText().toString());
        // setProgress alone does not end a drag, so the stop-tracking callback, which applies the
        // new scale, is called by hand.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle();
        assertTrue(settings.isDestroyed());
        // The settings activity was destroyed and a new resumed instance replaces it, with the
        // slider back at 40.
        Activity recreated = resumed(SettingsActivity.class);
        assertEquals(1.2f, recreated.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(40, ((SeekBar) recreated.findViewById(R.id.seekFontScale)).getProgress());
        // MainActivity was paused during this, and only recreates at the new scale once it is
        // resumed again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        assertTrue(main.isDestroyed());
        Activity home = resumed(MainActivity.class);
        assertEquals(1.2f, home.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void deleteAccountAfterTwoConfirmations() {
        Activity profile = LoginTest.openFromNav(signUp("Ayse"), R.id.btnNavProfile);
        String uid = FirebaseAuth.getInstance().getUid();
        Activity settings = LoginTest.openFromNav(profile, R.id.btnSettings);
        click(settings, R.id.btnDeleteAccount);
        // Cancelling the first dialog keeps the user document.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(doc("users/" + uid).exists());

        click(settings, R.id.btnDeleteAccount);
        // Two positive answers are needed. Afterwards a pending deletion request exists, the user
        // document is gone and nobody is signed in.
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("pending", doc("deletion_requests/" + uid).getString("status"));
        assertFalse(doc("users/" + uid).exists());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // Deleting the account sends the app to the login screen.
        Activity login = follow(settings);
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.etEmail, "ayse@example.com");
        type(login, R.id.etPassword, "secret123");
        click(login, R.id.btnLogin);
        // Signing in again with these credentials fails, so the auth account is gone too.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Giriş başarısız"));
    }

    private static Activity resumed(Class<?> type) {
        // Only activities currently in RESUMED are searched. The first instance of `type` wins,
        // and none found fails the test.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (type.isInstance(a)) return a;
        }
        throw new AssertionError("no resumed " + type.getSimpleName());
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the button's work, such as Firestore writes and screen changes, finish.
        idle();
    }

    private static void item(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is built from the adapter rather than read from laid-out children, and the
        // position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void swatch(Activity settings, int palette, int index) {
        ((ViewGroup) settings.findViewById(palette)).getChildAt(index).performClick();
        // Idling lets the colour change and any save run before the caller asserts.
        idle();
    }
}
