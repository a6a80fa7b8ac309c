/*
 * Supplies the app's current typeface and applies it to view trees. get compares the font path
 * stored by SessionManager with the path behind a statically cached typeface, and reloads only
 * when they differ. A load falls back from the asset path to a bundled font resource, then to a
 * font.ttf asset, then to the system default. applyFont walks a view hierarchy recursively and
 * sets that typeface on every TextView it reaches.
 */
package com.evlevan.len;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class FontHelper {

    private static final String TAG = "FontHelper";
    /**
     * The cached typeface and its path are static, so they are shared across every activity in the
     * process.
     */
    private static Typeface typeface;
    private static String currentFontPath;

    public static Typeface get(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        String selectedFontPath = sessionManager.getSelectedFontPath();

        // A reload happens when nothing is cached, when the selected path differs from the cached
        // one, or when a selection has been cleared.
        boolean changed = typeface == null ||
                (selectedFontPath != null && !selectedFontPath.equals(currentFontPath)) ||
                (selectedFontPath == null && currentFontPath != null);

        if (changed) {
            // The path is recorded even when loading fails, so a broken asset is not retried on
            // every call while the selection stays the same.
            currentFontPath = selectedFontPath;
            if (selectedFontPath != null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), selectedFontPath);
                    Log.d(TAG, "Font loaded from asset: " + selectedFontPath);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading font from asset: " + selectedFontPath, e);
                    typeface = loadDefaultFont(context);
                }
            } else {
                typeface = loadDefaultFont(context);
            }
        }

        // Callers always get a non-null typeface.
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    private static Typeface loadDefaultFont(Context context) {
        try {
            return ResourcesCompat.getFont(context, R.font.myfont);
        } catch (Exception e1) {
            try {
                return Typeface.createFromAsset(context.getAssets(), "font.ttf");
            } catch (Exception e2) {
                return Typeface.DEFAULT;
            }
        }
    }

    /**
     * Belirtilen view ve iç içe görünümlerine seçili fontu uygular.
     */
    public static void applyFont(View view) {
        if (view == null) return;

        Typeface tf = get(view.getContext());
        // When only the system default is available, views are left untouched.
        if (tf == null || tf == Typeface.DEFAULT) return;

        // TextView subclasses such as Button and EditText match here as well; only ViewGroups are
        // descended into.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(tf);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyFont(vg.getChildAt(i));
            }
        }
    }
}
