/*
 * Turns a point total into a level from 0 to 5, a badge colour and a title, all on the same
 * thresholds of 50, 200, 500, 1500 and 5000 points. getColor and getTitle repeat those thresholds
 * instead of going through getLevel, so a changed threshold must be changed in all three.
 */
package com.evlevan.len;

import android.graphics.Color;

public final class LenPointLevel {
    private LenPointLevel() {}

    private static final int COLOR_NEW       = Color.parseColor("#B0B0B0");
    private static final int COLOR_ACTIVE    = Color.parseColor("#4CAF50");
    private static final int COLOR_TRUSTED   = Color.parseColor("#2196F3");
    private static final int COLOR_RESPECTED = Color.parseColor("#B95CF4");
    private static final int COLOR_EXPERT    = Color.parseColor("#FF9800");
    private static final int COLOR_LEGEND    = Color.parseColor("#FFD700");

    // Puan → Level numarası
    public static int getLevel(long len) {
        // Checked from the highest threshold down so the first match wins: 1499 gives 3, 1500
        // gives 4, and any total below 50, negatives included, gives 0.
        if (len >= 5000) return 5;
        if (len >= 1500) return 4;
        if (len >= 500)  return 3;
        if (len >= 200)  return 2;
        if (len >= 50)   return 1;
        return 0;
    }

    // Level → Renk
    public static int getColorForLevel(int level) {
        // Any level outside 1 to 5, such as -1 or 6, falls to COLOR_NEW.
        switch (level) {
            case 5: return COLOR_LEGEND;
            case 4: return COLOR_EXPERT;
            case 3: return COLOR_RESPECTED;
            case 2: return COLOR_TRUSTED;
            case 1: return COLOR_ACTIVE;
            default: return COLOR_NEW;
        }
    }

    // Puan → Renk (doğrudan)
    public static int getColor(long len) {
        // Gives the same result as getColorForLevel(getLevel(len)); e.g. 200 yields COLOR_TRUSTED
        // and 199 yields COLOR_ACTIVE.
        if (len >= 5000) return COLOR_LEGEND;
        if (len >= 1500) return COLOR_EXPERT;
        if (len >= 500)  return COLOR_RESPECTED;
        if (len >= 200)  return COLOR_TRUSTED;
        if (len >= 50)   return COLOR_ACTIVE;
        return COLOR_NEW;
    }

    /**
     * Boundaries are inclusive: exactly 50 already gives the level-1 title.
     */
    public static String getTitle(long len) {
        if (len >= 5000) return "Efsane";
        if (len >= 1500) return "Uzman";
        if (len >= 500)  return "Saygın";
        if (len >= 200)  return "Güvenilir";
        if (len >= 50)   return "Aktif Üye";
        return "Yeni Üye";
    }
}
