package com.evlevan.len;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Colors come from SessionManager as hex strings. Color.parseColor throws IllegalArgumentException
 * on a value it cannot parse.
 */
public class ThemeHelper {

    public static void applyTheme(Activity activity) {
        SessionManager session = new SessionManager(activity);

        // 1. Pencere ve Status Bar
        activity.getWindow().setStatusBarColor(Color.BLACK);

        // 2. Tüm Sayfayı Özyinelemeli Olarak Tara ve Renklendir/Şekillendir
        View rootView = activity.findViewById(android.R.id.content);
        // The generic pass runs first, so the divider and top container colors set below override
        // it.
        applyThemeToViewHierarchy(rootView, activity); // Yardımcı metodu çağır

        // Divider işlemleri (Etiket ile sınırladık)
        View divider = activity.findViewById(R.id.divider);
        // Only a view with id divider that is also tagged "divider" is recolored. Alpha 40 of 255,
        // about 16% opaque, gives a faint line in the text color.
        if (divider != null && "divider".equals(divider.getTag())) {
            int textColor = Color.parseColor(session.getGlobalTextColor());
            divider.setBackgroundColor(Color.argb(40, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }

        // Top Container
        View topContainer = activity.findViewById(R.id.topContainer);
        if (topContainer != null) {
            String globalBgColorHex = session.getGlobalBackgroundColor();
            topContainer.setBackgroundColor(Color.parseColor(globalBgColorHex));
        }

        // 3. Alt Menü Özel İşlemleri (Eğer incelenen sayfada alt menü varsa)
        String themeColorHex = session.getAppThemeColor();
        // applyToBottomNav returns at once on screens without bottomNav.
        int themeColor = Color.parseColor(themeColorHex);
        applyToBottomNav(activity, themeColor);
    }

    /**
     * Settings are read once per call and reused for the whole tree. StoryAdapter calls this for
     * every inflated row.
     */
    public static void applyThemeToViewHierarchy(View view, Context context) {
        if (view == null) return;

        SessionManager session = new SessionManager(context);
        int themeColor = Color.parseColor(session.getAppThemeColor());
        int globalBgColor = Color.parseColor(session.getGlobalBackgroundColor());
        int globalTextColor = Color.parseColor(session.getGlobalTextColor());
        Typeface typeface = FontHelper.get(context);

        // Recursive olan yardımcı metodu çağır
        applyRecursiveStyles(view, themeColor, globalBgColor, globalTextColor, typeface);

        // Eğer bu view içinde divider varsa rengini güncelle
        View divider = view.findViewById(R.id.divider);
        if (divider != null && "divider".equals(divider.getTag())) {
            divider.setBackgroundColor(Color.argb(40, Color.red(globalTextColor), Color.green(globalTextColor), Color.blue(globalTextColor)));
        }
    }

    // Recursive (Derinlemesine) dolaşan iç zeka
    private static void applyRecursiveStyles(View view, int themeColor, int bgColor, int textColor, Typeface typeface) {
        if (view == null) return;

        // DOKUNULMAZLIK KONTROLÜ: Eğer etiket "no_global_style" ise, bu view'a ve çocuklarına dokunma.
        if ("no_global_style".equals(view.getTag())) {
            return;
        }

        // --- 1. YAZI TİPİ VE YAZI RENGİ DÜZELTMESİ ---
        if (view instanceof TextView) {
            TextView tv = (TextView) view;

            // Font Uygula
            if (typeface != null && typeface != Typeface.DEFAULT) {
                tv.setTypeface(typeface);
            }

            // Renk Uygula (Buton ve etiketli öğeleri hariç tut)
            // Eğer bu bir Buton veya 'btn_primary' etiketi varsa, yazı rengini ezme
            if (!(tv instanceof Button) && !"btn_primary".equals(tv.getTag())) {
                // The hint uses the text color at alpha 150 of 255, about 59% opaque.
                tv.setTextColor(textColor);
                // İpucu metinleri (Hint) için şeffaf versiyonu
                tv.setHintTextColor(Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
            }
        }

        // --- 2. İKON RENGİ DÜZELTMESİ ---
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            // Listedeki ikonlar ya da XML'de android:tag="theme_tint" etiketi olanlar boyanır.
            if ("theme_tint".equals(iv.getTag()) || isThemeIcon(iv.getId())) {
                tintImageView(iv, themeColor);
            }
            // btnNavProfile buraya eklenmediği için otomatik olarak renk almayacak (Temasız kalacak).
        }

        // --- 3. ARKA PLAN RENGİ DÜZELTMESİ ---
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            // Arka planı boyama (Sadece yapısal konteynerlara)
            if (shouldApplyBackground(group)) {
                if (group instanceof com.google.android.material.card.MaterialCardView) {
                    ((com.google.android.material.card.MaterialCardView)group).setCardBackgroundColor(bgColor);
                } else {
                    group.setBackgroundColor(bgColor);
                }
            }

            // --- 4. BUTON RENGİ DÜZELTMESİ ---
            // Sadece listedeki veya 'theme_btn' etiketli butonlar tema rengini alır.
            if (isThemeButton(group.getId()) || "theme_btn".equals(group.getTag())) {
                // This is reached only for ViewGroups, so a listed id or "theme_btn" tag has
                // effect only on a container. A tint keeps the existing background shape and only
                // recolors it.
                group.setBackgroundTintList(ColorStateList.valueOf(themeColor));
            }

            // Alt öğeleri gez
            for (int i = 0; i < group.getChildCount(); i++) {
                applyRecursiveStyles(group.getChildAt(i), themeColor, bgColor, textColor, typeface);
            }
        }
    }

    // Arka plana boyanacak öğeleri belirler
    private static boolean shouldApplyBackground(View v) {
        // 1. Sayfanın kök içeriği:
        if (v.getId() == android.R.id.content) return true;

        // Veya kendi etiketlerinle:
        Object tag = v.getTag();
        if (tag != null && tag.equals("main_layout")) return true;

        // 2. Sadece belirli kutuları (Kaydırma alanları ve Kartları) boya:
        return v instanceof androidx.core.widget.NestedScrollView ||
                v instanceof ScrollView ||
                v instanceof com.google.android.material.card.MaterialCardView;
    }

    // Hangi ikonların ana renkle boyanacağını belirler
    private static boolean isThemeIcon(int id) {
        return id == R.id.btnSendComment ||
                id == R.id.btnSend ||
                id == R.id.btnComment ||
                id == R.id.btnShare ||
                id == R.id.btnMenu;
    }

    // Arka planı tema rengiyle boyanacak butonları belirler
    private static boolean isThemeButton(int id) {
        return id == R.id.btnEditProfile ||
                id == R.id.btnChangeAvatar ||
                id == R.id.btnFollow ||
                id == R.id.btnSubmit ||
                id == R.id.btnSave ||
                id == R.id.btnRetry ||
                id == R.id.btnUpdateNow;
    }

    public static void applyToBottomNav(Activity activity, int themeColor) {
        View bottomNav = activity.findViewById(R.id.bottomNav);
        if (bottomNav == null) return; // Alt menü yoksa işlem yapma

        SessionManager session = new SessionManager(activity);

        // --- PROFİL RESMİ YÖNETİMİ ---
        com.google.android.material.imageview.ShapeableImageView imgProfile = activity.findViewById(R.id.imgNavProfile);

        if (imgProfile != null) {
            String avatarUrl = session.getAvatar();

            // Önce resmi yükle
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                ImageLoader.load(avatarUrl, imgProfile);
            } else {
                imgProfile.setImageResource(R.drawable.profile);
            }

            // imgProfile.isSelected() yerine, kardeşi olan buton seçili mi diye bakıyoruz.
            boolean isProfileTabSelected = activity.findViewById(R.id.btnNavProfile).isSelected();

            int strokePrimary = themeColor;
            int strokeWhite = Color.WHITE;

            // The avatar ring is the theme color while the profile tab is selected, and white
            // otherwise.
            int targetStrokeColor = isProfileTabSelected ? strokePrimary : strokeWhite;

            // Rengi uygula
            imgProfile.setStrokeColor(ColorStateList.valueOf(targetStrokeColor));
        }

        // --- DİĞER İKONLAR ---
        // Seçili olmayan ikonlar beyaz boyanır.
        int secondaryColor = Color.WHITE;

        // Each icon follows its own button's selected state. A pair missing from the layout is
        // skipped.
        tintNavIcon(activity, R.id.imgNavHome, R.id.btnNavHome, themeColor, secondaryColor);
        tintNavIcon(activity, R.id.imgNavUpload, R.id.btnNavUpload, themeColor, secondaryColor);
        tintNavIcon(activity, R.id.imgNavSearch, R.id.btnNavSearch, themeColor, secondaryColor);
        tintNavIcon(activity, R.id.imgNavMessages, R.id.btnNavMessages, themeColor, secondaryColor);
    }

    // Tek bir ikonu boyamak için yardımcı metot (Kod tekrarını önler)
    private static void tintNavIcon(Activity activity, int imgResId, int btnResId, int selectedColor, int defaultColor) {
        ImageView img = activity.findViewById(imgResId);
        View btn = activity.findViewById(btnResId);

        if (img != null && btn != null) {
            // btn.isSelected() değerine bakar. true ise selectedColor, false ise defaultColor seçer.
            int colorToSet = btn.isSelected() ? selectedColor : defaultColor;
            img.setImageTintList(ColorStateList.valueOf(colorToSet));
        }
    }

    // Yardımcı Metot: ImageView'e tint uygular
    private static void tintImageView(ImageView imageView, int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }


    // Basit kullanım için: ThemeHelper.applyToView(topContainer, themeColor);
    public static void applyToView(View view, int themeColor) {
        // Sadece view'ı değil, onun hiyerarşisini de tarıyoruz
        applyThemeToViewHierarchy(view, view.getContext());
    }
}
