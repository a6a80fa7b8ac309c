package com.evlevan.len;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here: opens the launcher activity as Android would, follows the
 * activities it starts, and prints the screen that ends up showing. `mvn -B -q test -Dtest=Start`
 * (add -Dlaunch=GamesActivity for the games' icon).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("Showing: " + shown.getClass().getSimpleName());
        printTexts(shown.getWindow().getDecorView());
    }

    /** Starts the launcher activity and every activity that each one starts in turn; returns the last. */
    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher shows two icons, Len and its games: -Dlaunch=GamesActivity picks the second.
        String name = System.getProperty("launch", "MainActivity");
        Intent intent = null;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + name)) {
                intent = new Intent(main).setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        Activity shown = null;
        while (intent != null) {
            shown = open(intent);
            intent = nextStarted(shown);
        }
        assertNotNull(shown);
        return shown;
    }

    /** The activity that was started last, passing over system screens such as the permission request. */
    static Intent nextStarted(Activity from) {
        Intent last = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) last = i;
        }
        return last;
    }

    /** Opens an activity as Android would: one that finishes in onCreate is not started or resumed. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            ShadowLooper.idleMainLooper();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
