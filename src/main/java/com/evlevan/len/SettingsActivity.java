/*
 * Shows and edits the signed-in user's preferences. Three switches are stored as booleans on the
 * user's Firestore document. Look-and-feel choices (font scale, font file, chat theme, three color
 * palettes) are kept through SessionManager and FontScaleHelper. onCreate wires the views in
 * initViews, then loadSettings fills the switches from the server asynchronously. Account deletion
 * runs as a chain: two confirmation dialogs, a Firestore request write, removal of the user
 * document, removal of the auth account, and a jump to the login screen with a cleared task stack.
 */
package com.evlevan.len;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private FirebaseAuth auth;
    private SessionManager session;

    private SwitchCompat switchLastSeen, switchReadReceipts, switchNotifications;
    private View btnChangeChatTheme, btnChangeFont;
    private TextView tvCurrentChatTheme, tvCurrentFont;
    private View layoutThemeColorSection, layoutGlobalBgSection, layoutGlobalTextSection;
    private LinearLayout layoutThemeColorPalette, layoutGlobalBgPalette, layoutGlobalTextPalette;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any view is inflated, lets the stored font scale
        // change resource metrics for the whole screen; setupFontScale relies on recreate()
        // passing through this again.
        super.attachBaseContext(FontScaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        setContentView(R.layout.activity_settings);
        
        // Fonts are applied to the content tree once right away and again 200 ms later, so views
        // present by the later pass also get the chosen font.
        FontHelper.applyFont(findViewById(android.R.id.content));
        new android.os.Handler().postDelayed(() -> {
            FontHelper.applyFont(findViewById(android.R.id.content));
        }, 200);

        // These handles must be set before initViews and loadSettings, because loadSettings reads
        // them at once and the switch listeners read them when they fire.
        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        session = new SessionManager(this);

        ThemeHelper.applyTheme(this);

        initViews();
        loadSettings();
    }

    private void initViews() {
        android.widget.TextView btnBack = findViewById(R.id.btnBack);
        
        View btnDeleteAccount = findViewById(R.id.btnDeleteAccount);
        if (btnDeleteAccount != null) {
            btnDeleteAccount.setOnClickListener(v -> confirmDeleteAccount());
        }
        
        switchLastSeen = findViewById(R.id.switchLastSeen);
        switchReadReceipts = findViewById(R.id.switchReadReceipts);
        switchNotifications = findViewById(R.id.switchNotifications);
        
        layoutThemeColorSection = findViewById(R.id.layoutThemeColorSection);
        btnChangeChatTheme = findViewById(R.id.btnChangeChatTheme);
        tvCurrentChatTheme = findViewById(R.id.tvCurrentChatTheme);
        
        layoutGlobalBgSection = findViewById(R.id.layoutGlobalBgSection);
        layoutGlobalTextSection = findViewById(R.id.layoutGlobalTextSection);
        btnChangeFont = findViewById(R.id.btnChangeFont);
        tvCurrentFont = findViewById(R.id.tvCurrentFont);
        
        layoutThemeColorPalette = findViewById(R.id.layoutThemeColorPalette);
        layoutGlobalBgPalette = findViewById(R.id.layoutGlobalBgPalette);
        layoutGlobalTextPalette = findViewById(R.id.layoutGlobalTextPalette);

        btnBack.setOnClickListener(v -> finish());

        // Each switch writes its own boolean field on the user document; these field names must
        // match the ones loadSettings reads.
        switchLastSeen.setOnCheckedChangeListener((buttonView, isChecked) -> updateSetting("hide_last_seen", isChecked));
        switchReadReceipts.setOnCheckedChangeListener((buttonView, isChecked) -> updateSetting("hide_read_receipts", isChecked));
        switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> updateSetting("notifications_enabled", isChecked));

        // Only the buttons inside these sections open a picker; the section rows themselves get no
        // click action.
        layoutThemeColorSection.setOnClickListener(null); 
        btnChangeChatTheme.setOnClickListener(v -> showChatThemeDialog());

        layoutGlobalBgSection.setOnClickListener(null);
        layoutGlobalTextSection.setOnClickListener(null);
        btnChangeFont.setOnClickListener(v -> showFontPickerDialog());

        setupFontScale();

        // A null stored font path means the default font; any other value is shown as a custom
        // font without naming the file.
        tvCurrentChatTheme.setText(session.getChatTheme());
        tvCurrentFont.setText(session.getSelectedFontPath() == null ? "Varsayılan" : "Özel Font");

        // Palettes and preview are built last, after every palette layout field is assigned, since
        // setupPalette clears and fills those layouts.
        setupPalettes();
        updatePreview();
    }

    /**
     * Returns early when the layout lacks the slider or its label. Dragging only updates the
     * percentage text. The scale is saved and the activity recreated once the finger lifts, so
     * each drag causes one rebuild instead of one per progress step.
     */
    private void setupFontScale() {
        SeekBar seek = findViewById(R.id.seekFontScale);
        TextView tvValue = findViewById(R.id.tvFontScaleValue);
        if (seek == null || tvValue == null) return;

        // The saved scale is mapped to slider progress and to label text through FontScaleHelper,
        // so both start at the stored value.
        float current = FontScaleHelper.getScale(this);
        seek.setProgress(FontScaleHelper.scaleToProgress(current));
        tvValue.setText(FontScaleHelper.toPercentText(current));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                float scale = FontScaleHelper.progressToScale(progress);
                tvValue.setText(FontScaleHelper.toPercentText(scale));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                float scale = FontScaleHelper.progressToScale(s.getProgress());
                FontScaleHelper.setScale(SettingsActivity.this, scale);
                recreate();
            }
        });
    }

    private void setupPalettes() {
        // Each palette saves its pick through the session, then calls this method again so all
        // three rows are rebuilt with the ring on the new current color, and refreshes the
        // preview.
        String[] themeColors = {"#7C6EF7", "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#00BCD4", "#009688", "#4CAF50"};
        setupPalette(layoutThemeColorPalette, themeColors, session.getAppThemeColor(), color -> {
            session.saveAppThemeColor(color);
            setupPalettes();
            updatePreview();
        });

        String[] bgColors = {"#000000", "#121212", "#1A1A1A", "#0D1117", "#1E1E2C", "#252525", "#161625", "#1B1B2F", "#2B2B2B", "#212121"};
        setupPalette(layoutGlobalBgPalette, bgColors, session.getGlobalBackgroundColor(), color -> {
            session.saveGlobalBackgroundColor(color);
            setupPalettes();
            updatePreview();
        });

        String[] textColors = {"#FFFFFF", "#F0F0F0", "#D1D1D1", "#A0A0A0", "#FFEB3B", "#FF9800", "#00E676", "#00B0FF", "#FF4081", "#E040FB"};
        setupPalette(layoutGlobalTextPalette, textColors, session.getGlobalTextColor(), color -> {
            session.saveGlobalTextColor(color);
            setupPalettes();
            updatePreview();
        });
    }

    /**
     * Callback a swatch uses to hand its hex string back to the palette that built it.
     */
    interface ColorSelectListener {
        void onColorSelected(String color);
    }

    private void setupPalette(LinearLayout layout, String[] colors, String currentColor, ColorSelectListener listener) {
        // Clearing first matters because setupPalettes calls this again after every pick; without
        // it the swatches would pile up.
        layout.removeAllViews();
        // Sizes are dp converted to pixels and truncated to int; at density 2.75 the size is 110
        // px, the margin 27 px (27.5 truncated), the selected inset 11 px and the ring stroke 5
        // px.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        int margin = (int) (10 * getResources().getDisplayMetrics().density);

        for (String colorHex : colors) {
            FrameLayout container = new FrameLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, margin, 0);
            container.setLayoutParams(params);

            View colorView = new View(this);
            FrameLayout.LayoutParams colorParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // Matching ignores case, so a stored lowercase hex still marks its swatch; if no entry
            // matches, no swatch is marked.
            boolean isSelected = colorHex.equalsIgnoreCase(currentColor);
            // The selected swatch is inset inside its container so the container's ring outline
            // shows around it.
            if (isSelected) {
                int padding = (int) (4 * getResources().getDisplayMetrics().density);
                colorParams.setMargins(padding, padding, padding, padding);
            }
            colorView.setLayoutParams(colorParams);

            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(android.graphics.Color.parseColor(colorHex));
            
            if (isSelected) {
                GradientDrawable bgGd = new GradientDrawable();
                bgGd.setShape(GradientDrawable.OVAL);
                bgGd.setStroke((int)(2 * getResources().getDisplayMetrics().density), android.graphics.Color.WHITE);
                container.setBackground(bgGd);
            }

            colorView.setBackground(gd);

            // colorHex is captured per loop iteration, so each container reports its own color.
            container.setOnClickListener(v -> listener.onColorSelected(colorHex));

            container.addView(colorView);
            layout.addView(container);
        }
    }

    /**
     * Re-themes the sample post with the current session colors and fills its name and description
     * with fixed sample text; without a preview view only the activity-wide theme is applied.
     */
    private void updatePreview() {
        View previewView = findViewById(R.id.previewPost);
        if (previewView != null) {
            ThemeHelper.applyThemeToViewHierarchy(previewView, this);
            
            android.widget.TextView tvName = previewView.findViewById(R.id.tvUploaderName);
            android.widget.TextView tvDesc = previewView.findViewById(R.id.tvDescription);
            
            if (tvName != null) tvName.setText("Önizleme Kullanıcısı");
            if (tvDesc != null) tvDesc.setText("Bu bir tema önizlemesidir. Renklerin nasıl durduğunu buradan görebilirsin!");
        }
        ThemeHelper.applyTheme(this);
    }

    private void showChatThemeDialog() {
        // The chosen label itself is stored as the chat theme and shown as-is in
        // tvCurrentChatTheme.
        String[] themes = {"default", "Dark Blue", "Sunset", "Forest", "Monochrome", "Lavender", "Midnight", "Candy", "Ocean"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("DM Teması Seç");
        builder.setItems(themes, (dialog, which) -> {
            session.saveChatTheme(themes[which]);
            tvCurrentChatTheme.setText(themes[which]);
        });
        builder.show();
    }

    private void showFontPickerDialog() {
        // fonts and fontNames are parallel by index; index 0 is the default and is saved as a null
        // path, while any other pick is saved under fonts/, such as fonts/font.ttf for index 1.
        String[] fonts = {"Varsayılan", "font.ttf"}; 
        String[] fontNames = {"Varsayılan", "Modern Font"}; 
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Yazı Tipi Seç");
        builder.setItems(fontNames, (dialog, which) -> {
            if (which == 0) {
                session.saveSelectedFontPath(null);
                tvCurrentFont.setText("Varsayılan");
            } else {
                session.saveSelectedFontPath("fonts/" + fonts[which]);
                tvCurrentFont.setText(fontNames[which]);
            }
            // Unlike the font-scale slider, a font change does not recreate the screen; the toast
            // only suggests restarting.
            android.widget.Toast.makeText(this, "Yazı tipi güncellendi. Uygulamayı yeniden başlatmanız önerilir.", android.widget.Toast.LENGTH_SHORT).show();
        });
        builder.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadSettings() {
        // Reads users/{uid} once. Nothing happens when signed out, when the document is missing or
        // when the read fails. An absent field leaves its switch in the layout's default state.
        String userId = auth.getUid();
        if (userId == null) return;
        db.collection("users").document(userId).get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                Boolean hideLastSeen = documentSnapshot.getBoolean("hide_last_seen");
                Boolean hideReadReceipts = documentSnapshot.getBoolean("hide_read_receipts");
                Boolean notificationsEnabled = documentSnapshot.getBoolean("notifications_enabled");
                if (hideLastSeen != null) switchLastSeen.setChecked(hideLastSeen);
                if (hideReadReceipts != null) switchReadReceipts.setChecked(hideReadReceipts);
                if (notificationsEnabled != null) switchNotifications.setChecked(notificationsEnabled);
            }
        });
    }

    /**
     * Sends a one-field update to users/{uid} and toasts the outcome; a Firestore update fails on
     * a missing document instead of creating it, which shows the error toast.
     */
    private void updateSetting(String key, boolean value) {
        String userId = auth.getUid();
        if (userId == null) return;
        Map<String, Object> updates = new HashMap<>();
        updates.put(key, value);
        db.collection("users").document(userId).update(updates)
                .addOnSuccessListener(aVoid -> Toast.makeText(this, "Ayarlar kaydedildi", Toast.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Toast.makeText(this, "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    // Account deletion: two confirmation dialogs, then the deletion itself
    private void confirmDeleteAccount() {
        new AlertDialog.Builder(this)
                .setTitle("Hesabını sil")
                .setMessage("Hesabın ve tüm verilerin (gönderiler, yorumlar, mesajlar, profil) KALICI olarak silinecek. Bu işlem geri alınamaz.\n\nDevam etmek istediğine emin misin?")
                .setPositiveButton("Hesabımı sil", (d, w) -> secondConfirmDelete())
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    private void secondConfirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Son onay")
                .setMessage("Bu son adım. Hesabın kalıcı olarak silinecek. Emin misin?")
                .setPositiveButton("Evet, sil", (d, w) -> performDeleteAccount())
                .setNegativeButton("Vazgeç", null)
                .show();
    }

    /**
     * Each step starts in the completion callback of the previous one, and completion is used
     * rather than success. So the users document and then the auth account are deleted even if the
     * request write failed. The request is keyed by uid, so a repeated attempt overwrites it with
     * a fresh pending status and server timestamp.
     */
    private void performDeleteAccount() {
        String userId = auth.getUid();
        if (userId == null) {
            android.widget.Toast.makeText(this, "Oturum bulunamadı.", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        android.widget.Toast.makeText(this, "Hesabın siliniyor...", android.widget.Toast.LENGTH_SHORT).show();
        // 1) Write a deletion request
        java.util.Map<String, Object> req = new java.util.HashMap<>();
        req.put("user_id", userId);
        req.put("requested_at", com.google.firebase.firestore.FieldValue.serverTimestamp());
        req.put("status", "pending");
        db.collection("deletion_requests").document(userId).set(req)
                .addOnCompleteListener(t -> {
                    // 2) Clear /users/{uid} and delete auth account
                    db.collection("users").document(userId).delete()
                            .addOnCompleteListener(t2 -> deleteAuthAccount());
                });
    }

    /**
     * With no signed-in user it goes straight to login. If auth deletion fails for any reason, the
     * same re-login message is shown and the user stays here, though the users document was
     * already deleted by the prior step.
     */
    private void deleteAuthAccount() {
        com.google.firebase.auth.FirebaseUser user = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) { goToLoginAfterDelete(); return; }
        user.delete().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                android.widget.Toast.makeText(this, "Hesabın silindi.", android.widget.Toast.LENGTH_LONG).show();
                goToLoginAfterDelete();
            } else {
                android.widget.Toast.makeText(this,
                        "Güvenlik için tekrar giriş yapman gerekiyor. Çıkış yapıp yeniden giriş yaptıktan sonra tekrar dene.",
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    private void goToLoginAfterDelete() {
        // Clear auth state, then take the user to the login screen.
        try { com.google.firebase.auth.FirebaseAuth.getInstance().signOut(); } catch (Exception ignored) {}
        android.content.Intent i = new android.content.Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back cannot
        // return to screens of the deleted account.
        i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
