/*
 * Builds a new community from a form. The form takes a name of 3 to 40 characters, a description
 * and rules that may be empty, and a required icon and banner picked from the gallery. On submit
 * it checks the inputs and session, then looks for an existing community with the same lowercased
 * name. If there is none, it compresses both images on a background thread and uploads the icon,
 * then the banner, under the new document's id. It then writes the community document and the
 * founder's membership row. The create button stays disabled for the whole chain, and the activity
 * closes only after the membership write succeeds.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Yeni topluluk oluşturma.
 *
 * Zorunlu alanlar:
 *  - Topluluk adı                 — en az 3 karakter
 *  - Topluluk fotoğrafı (icon)   — secilmiş olmak zorunda
 *  - Banner                       — secilmiş olmak zorunda
 */
public class CreateCommunityActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;
    private FirebaseStorage storage;

    private EditText etName, etDescription, etRules;
    private ImageView imgBannerPreview, imgIconPreview;
    private TextView tvBannerHint, tvIconHint;

    /**
     * Null until an image is picked. createCommunity refuses to proceed while either is null.
     */
    private Uri bannerUri = null;
    private Uri iconUri   = null;

    /**
     * Enforced as the user types or pastes through InputFilter.LengthFilter. Trimming before
     * submit can only shorten the text further.
     */
    private static final int MAX_NAME = 40;
    private static final int MAX_DESC = 500;
    private static final int MAX_RULES = 3000;

    /**
     * Request codes that let onActivityResult tell which preview the picked image belongs to.
     */
    private static final int PICK_BANNER = 4001;
    private static final int PICK_ICON   = 4002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_community);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);

        etName        = findViewById(R.id.etName);
        etDescription = findViewById(R.id.etDescription);
        etRules       = findViewById(R.id.etRules);
        imgBannerPreview = findViewById(R.id.imgBannerPreview);
        imgIconPreview   = findViewById(R.id.imgIconPreview);
        tvBannerHint     = findViewById(R.id.tvBannerHint);
        tvIconHint       = findViewById(R.id.tvIconHint);

        storage = FirebaseStorage.getInstance("gs://example-project.firebasestorage.app");

        // İkonu da dairesel yap (preview için)
        imgIconPreview.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                // The oval is taken from the view's size at outline time, so the clip follows the
                // icon preview's laid-out size.
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        imgIconPreview.setClipToOutline(true);

        imgBannerPreview.setOnClickListener(v -> pickImage(PICK_BANNER));
        imgIconPreview.setOnClickListener(v -> pickImage(PICK_ICON));

        // Karakter sınırları
        etName.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_NAME) });
        etDescription.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_DESC) });
        etRules.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_RULES) });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnCreate).setOnClickListener(v -> createCommunity());

        FontHelper.applyFont(findViewById(android.R.id.content));
    }

    private void pickImage(int requestCode) {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        // Opens the system image picker. The chosen Uri comes back in onActivityResult with this
        // request code.
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri leaves any earlier choice and preview
        // unchanged.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == PICK_BANNER) {
            bannerUri = data.getData();
            imgBannerPreview.setImageURI(bannerUri);
            imgBannerPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tvBannerHint.setVisibility(View.GONE);
        } else if (requestCode == PICK_ICON) {
            iconUri = data.getData();
            imgIconPreview.setImageURI(iconUri);
            imgIconPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tvIconHint.setText("Fotoğrafı değiştir");
            tvIconHint.setTextColor(android.graphics.Color.WHITE);
        }
    }

    /**
     * Checks run in a fixed order: empty name, short name, icon, banner, then session. The first
     * failure shows a toast and returns before the button is locked.
     */
    private void createCommunity() {
        String name = etName.getText().toString().trim();
        String desc = etDescription.getText().toString().trim();
        String rules = etRules.getText().toString().trim();

        if (name.isEmpty()) {
            Toast.makeText(this, "Topluluk adı gerekli", Toast.LENGTH_SHORT).show();
            return;
        }
        // Length is measured after trimming, so "  ab  " becomes "ab" and is rejected at 2
        // characters.
        if (name.length() < 3) {
            Toast.makeText(this, "Topluluk adı en az 3 karakter olmalı", Toast.LENGTH_SHORT).show();
            return;
        }
        if (iconUri == null) {
            Toast.makeText(this, "Topluluk fotoğrafı seçmelisin", Toast.LENGTH_SHORT).show();
            return;
        }
        if (bannerUri == null) {
            Toast.makeText(this, "Banner seçmelisin", Toast.LENGTH_SHORT).show();
            return;
        }

        String myId = session.getUserId();
        if (myId == null) {
            Toast.makeText(this, "Oturum bulunamadı", Toast.LENGTH_SHORT).show();
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the device language. For example, a
        // Turkish locale would otherwise turn "I" into a dotless "ı". The result is used both for
        // the duplicate check and the stored search field.
        String nameLower = name.toLowerCase(Locale.ROOT);

        // UI kilidi
        TextView btn = findViewById(R.id.btnCreate);
        // Disabled until the async chain ends, so repeated taps cannot start a second creation.
        // Every failure path restores the button.
        btn.setEnabled(false);
        btn.setText("Oluşturuluyor...");

        // Aynı isimde topluluk var mı kontrol et
        db.collection("communities")
                .whereEqualTo("name_lower", nameLower)
                .limit(1)
                .get()
                .addOnSuccessListener(snap -> {
                    // A matching lowercased name means the name is taken, so the button is
                    // unlocked and nothing is written.
                    if (!snap.isEmpty()) {
                        btn.setEnabled(true);
                        btn.setText("Topluluğu Oluştur");
                        Toast.makeText(this, "Bu isimde bir topluluk zaten var", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    writeCommunity(name, nameLower, desc, rules, myId, btn);
                })
                .addOnFailureListener(e -> {
                    btn.setEnabled(true);
                    btn.setText("Topluluğu Oluştur");
                    Toast.makeText(this, "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
    }

    private void writeCommunity(String name, String nameLower,
                                String desc, String rules,
                                String myId, TextView btn) {

        // document() only generates an id locally. The id can therefore name the Storage paths
        // before the document exists.
        DocumentReference ref = db.collection("communities").document();
        btn.setText("Görseller yükleniyor...");

        // 1) Görselleri sıkıştır
        new Thread(() -> {
            // Decoding and compressing run off the main thread. The results are handed back
            // through runOnUiThread because the button, toasts and Storage calls are used from the
            // main thread.
            final byte[] iconBytes   = compressImage(iconUri,   600, 85);
            final byte[] bannerBytes = compressImage(bannerUri, 1600, 82);

            runOnUiThread(() -> {
                // A null from either compression means that image could not be read or decoded, so
                // nothing is uploaded.
                if (iconBytes == null || bannerBytes == null) {
                    btn.setEnabled(true);
                    btn.setText("Topluluğu Oluştur");
                    Toast.makeText(this, "Görseller işlenemedi", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both files sit under "communities/<id>/", named icon.jpg and banner.jpg,
                // matching the JPEG bytes produced by compressImage.
                final StorageReference iconRef = storage.getReference()
                        .child("communities/" + ref.getId() + "/icon.jpg");
                final StorageReference bannerRef = storage.getReference()
                        .child("communities/" + ref.getId() + "/banner.jpg");

                // 2) İkon yükle
                iconRef.putBytes(iconBytes)
                        .addOnSuccessListener(s -> iconRef.getDownloadUrl()
                                .addOnSuccessListener(uri -> {
                                    // The banner upload starts only after the icon's download URL
                                    // is known. Each step's failure goes to failWith, and the
                                    // document is saved only when both URLs exist.
                                    final String iconUrl = uri.toString();
                                    // 3) Banner yükle
                                    bannerRef.putBytes(bannerBytes)
                                            .addOnSuccessListener(s2 -> bannerRef.getDownloadUrl()
                                                    .addOnSuccessListener(uri2 ->
                                                            saveCommunityDoc(ref, name, nameLower,
                                                                    desc, rules, myId,
                                                                    iconUrl, uri2.toString(), btn))
                                                    .addOnFailureListener(e -> failWith(btn, e)))
                                            .addOnFailureListener(e -> failWith(btn, e));
                                })
                                .addOnFailureListener(e -> failWith(btn, e)))
                        .addOnFailureListener(e -> failWith(btn, e));
            });
        }).start();
    }

    private void failWith(TextView btn, Exception e) {
        // Puts the button back into its submit state so the user can retry, and shows the
        // exception's message.
        btn.setEnabled(true);
        btn.setText("Topluluğu Oluştur");
        Toast.makeText(this, "Yüklenemedi: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void saveCommunityDoc(DocumentReference ref,
                                  String name, String nameLower,
                                  String desc, String rules,
                                  String myId,
                                  String iconUrl, String bannerUrl,
                                  TextView btn) {

        btn.setText("Oluşturuluyor...");

        Map<String, Object> c = new HashMap<>();
        c.put("name",        name);
        c.put("name_lower",  nameLower);
        c.put("description", desc);
        c.put("rules",       rules);
        c.put("icon_url",    iconUrl);
        c.put("banner_url",  bannerUrl);
        // Counts are written as 0 here. The founder's membership row written below does not change
        // member_count in this method.
        c.put("member_count", 0);
        c.put("post_count",   0);
        c.put("created_by",   myId);
        c.put("created_at",   FieldValue.serverTimestamp());
        // An empty list, so readers such as parseCommunity find a list field rather than a missing
        // one.
        c.put("moderators", new ArrayList<String>());

        // The activity finishes only after the founder's membership write succeeds; if it fails, the
        // community is deleted again so that the name stays free. The membership id uses the same
        // "<communityId>_<userId>" format as toggleJoin in CommunitiesActivity.
        ref.set(c)
                .addOnSuccessListener(v -> {
                    // Kurucuyu otomatik üye yap
                    Map<String, Object> member = new HashMap<>();
                    // Same fields as a join in CommunitiesActivity, with karma starting at 0.
                    member.put("community_id", ref.getId());
                    member.put("user_id", myId);
                    member.put("joined_at", FieldValue.serverTimestamp());
                    member.put("community_karma", 0);
                    db.collection("community_members")
                            .document(ref.getId() + "_" + myId)
                            .set(member)
                            .addOnSuccessListener(x -> {
                                Toast.makeText(this, "Topluluk oluşturuldu!", Toast.LENGTH_SHORT).show();
                                finish();
                            })
                            .addOnFailureListener(e -> {
                                ref.delete();
                                failWith(btn, e);
                            });
                })
                .addOnFailureListener(e -> failWith(btn, e));
    }

    private byte[] compressImage(Uri uri, int maxDimension, int quality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the image's width and height without allocating pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, bounds);
            }

            // The sample size doubles while the sampled long edge is more than twice the target.
            // For a 4000px edge and a maximum of 600: 4000 > 1200 gives 2, 2000 > 1200 gives 4,
            // and 1000 stops it. The second decode then yields about 1000px. If the bounds could
            // not be read, the long edge is negative and the scale stays 1.
            int scale = 1;
            int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
            while (longEdge / scale > maxDimension * 2) scale *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = scale;

            Bitmap bmp;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
            if (bmp == null) return null;

            int w = bmp.getWidth(), h = bmp.getHeight();
            int windowEdge = Math.max(w, h);
            // Exact downscale to the maximum. In the example above, f = 600 / 1000 = 0.6, so a
            // 1000×750 bitmap becomes 600×450. Smaller images are not enlarged.
            if (windowEdge > maxDimension) {
                float f = (float) maxDimension / windowEdge;
                Bitmap resized = Bitmap.createScaledBitmap(bmp, Math.round(w * f), Math.round(h * f), true);
                // createScaledBitmap may return the same object, so the original is recycled only
                // when a new bitmap was made.
                if (resized != bmp) bmp.recycle();
                bmp = resized;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality is 85 for the icon and 82 for the banner, as passed by writeCommunity.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            bmp.recycle();
            return baos.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            // An out-of-memory error on a very large image is caught along with I/O errors, so it
            // leads to the "could not process images" toast rather than a crash.
            return null;
        }
    }
}
