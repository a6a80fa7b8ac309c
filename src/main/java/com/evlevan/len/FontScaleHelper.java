package com.evlevan.len;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Kullanıcının seçtiği yazı boyutunu uygulamanın tamamına yayan merkezi yardımcı.
 *
 * Mantık: SharedPreferences'a yazılan fontScale değeri, base context aşamasında
 * (attachBaseContext) Configuration.fontScale olarak uygulanır. Böylece SP
 * birimiyle verilen metin boyutları seçilen ölçeğe göre büyür/küçülür.
 *
 * Kullanım:
 *   FontScaleHelper.setScale(this, 1.10f);   // kaydet
 *   FontScaleHelper.apply(this);             // activity'yi kayıtlı ölçekle güncelle
 *   FontScaleHelper.wrap(ctx);               // attachBaseContext içinde
 */
public class FontScaleHelper {

    public static final float DEFAULT_SCALE = 1.0f;
    public static final float MIN_SCALE     = 0.80f;
    public static final float MAX_SCALE     = 1.40f;
    private static final String PREFS       = "lond_prefs";
    private static final String KEY_SCALE   = "font_scale";

    /** Kaydedilmiş ölçeği döndürür (yoksa 1.0), izin verilen aralığa sıkıştırılmış olarak. */
    public static float getScale(Context ctx) {
        // Clamped on read as well as on write, so any stored value outside 0.80–1.40 still comes
        // back inside the range.
        float s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(KEY_SCALE, DEFAULT_SCALE);
        if (s < MIN_SCALE) s = MIN_SCALE;
        if (s > MAX_SCALE) s = MAX_SCALE;
        return s;
    }

    /** Ölçeği aralığa sıkıştırıp kalıcı olarak kaydeder. */
    public static void setScale(Context ctx, float scale) {
        if (scale < MIN_SCALE) scale = MIN_SCALE;
        if (scale > MAX_SCALE) scale = MAX_SCALE;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_SCALE, scale).apply();
    }

    /**
     * Verilen base context'in Configuration'ını yazı boyutuna göre güncelleyip
     * yeni bir context döndürür. attachBaseContext içinden çağrılır.
     * Hata olursa base context aynen döner.
     */
    public static Context wrap(Context base) {
        try {
            float scale = getScale(base);
            // Works on a copy so the base context's own Configuration object is left unchanged.
            Configuration cfg = new Configuration(base.getResources().getConfiguration());
            cfg.fontScale = scale;
            return base.createConfigurationContext(cfg);
        } catch (Exception e) {
            // On any failure the activity falls back to the base context, with its font scale
            // unchanged.
            return base;
        }
    }

    /**
     * Mevcut activity'nin kaynak yapılandırmasını kayıtlı ölçekle günceller.
     * Ölçek zaten aynıysa hiçbir şey yapmaz.
     */
    public static void apply(Activity activity) {
        try {
            float scale = getScale(activity);
            Configuration cfg = activity.getResources().getConfiguration();
            // Float tolerance: 1.10f and a scale that round-trips to 1.0999999 count as equal, so
            // no update runs.
            if (Math.abs(cfg.fontScale - scale) < 0.01f) return;
            cfg.fontScale = scale;
            activity.getResources().updateConfiguration(cfg,
                    activity.getResources().getDisplayMetrics());
        } catch (Exception ignored) {}
    }

    /** Küçük yardımcı — % cinsinden metin (ör. 1.1f → "%110"). */
    public static String toPercentText(float scale) {
        // Rounds away float error: 1.1f * 100 is 110.0000024, which shows as "%110".
        return "%" + Math.round(scale * 100);
    }

    /** SeekBar değerinden çarpan üretir (0 → 0.80, 20 → 1.00, 60 → 1.40). */
    public static float progressToScale(int p) {
        // No clamping here: progress 0–60 maps to 0.80–1.40, e.g. 30 → 1.10. Larger values go past
        // MAX_SCALE until setScale clamps them.
        return p / 100f + MIN_SCALE;
    }

    /** Çarpandan SeekBar değeri üretir. */
    public static int scaleToProgress(float scale) {
        // Inverse of progressToScale: 1.10 → round(30.000002) = 30.
        return Math.round((scale - MIN_SCALE) * 100f);
    }
}
