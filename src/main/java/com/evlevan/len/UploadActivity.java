package com.evlevan.len;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadActivity extends AppCompatActivity {

    private FirebaseStorage storage;
    private FirebaseFirestore db;
    private SessionManager session;

    private static final int PICK_MEDIA  = 1006;

    private static final int MAX_TITLE = 300;
    private static final int MAX_DESC = 30_000;

    private String mediaType;
    private Uri mediaUri;

    private EditText etDescriptionText;
    private EditText etTitle, etSpotifyUrl;
    private SwitchMaterial switchAnonymous;
    private View layoutImagePlaceholder;

    private RadioGroup radioCategory;
    private TextView tvStatus, tvTitleCounter, tvDescCounter;
    private Button btnSubmit;

    private TextView btnPickCommunity;

    private View btnOpenCodeEditor;
    private TextView tvCodeStatus;
    private String codeHtml = "";
    private String codeCss  = "";
    private String codeJs   = "";
    private static final int REQ_CODE_EDITOR = 7411;

    private String selectedCommunityId   = null;
    private String selectedCommunityName = null;
    private String selectedCommunityIcon = null;

    private static final String GENERAL_COMMUNITY_ID = "general";

    private static final String KEY_MEDIA_URI          = "key_media_uri";
    private static final String KEY_MEDIA_TYPE         = "key_media_type";
    private static final String KEY_UPLOADED_URL       = "key_uploaded_url";
    private static final String KEY_UPLOADED_FOR_URI   = "key_uploaded_for_uri";
    private Uri uploadedForUri;
    private String uploadedMediaUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        storage = FirebaseStorage.getInstance("gs://your-project-id.firebasestorage.app");
        db      = FirebaseFirestore.getInstance();
        session = new SessionManager(this);
        ThemeHelper.applyTheme(this);

        initViews();

        if (savedInstanceState != null) {
            mediaUri         = savedInstanceState.getParcelable(KEY_MEDIA_URI);
            mediaType        = savedInstanceState.getString(KEY_MEDIA_TYPE);
            uploadedMediaUrl = savedInstanceState.getString(KEY_UPLOADED_URL);
            uploadedForUri   = savedInstanceState.getParcelable(KEY_UPLOADED_FOR_URI);
            if (mediaUri != null) restoreMediaPreview();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_MEDIA_URI, mediaUri);
        outState.putString(KEY_MEDIA_TYPE, mediaType);
        outState.putString(KEY_UPLOADED_URL, uploadedMediaUrl);
        outState.putParcelable(KEY_UPLOADED_FOR_URI, uploadedForUri);
    }

    private void restoreMediaPreview() {
        if ("video".equals(mediaType)) {
            imgTextPostPreview.setImageResource(android.R.drawable.presence_video_online);
        } else {
            imgTextPostPreview.setImageURI(mediaUri);
        }
        layoutImagePlaceholder.setVisibility(View.GONE);
    }

    private ImageView imgTextPostPreview;

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.btnNavHome).setSelected(false);
        findViewById(R.id.btnNavSearch).setSelected(false);
        findViewById(R.id.btnNavUpload).setSelected(true);
        findViewById(R.id.btnNavMessages).setSelected(false);
        findViewById(R.id.btnNavProfile).setSelected(false);
        ThemeHelper.applyTheme(this);
        listenForUnreadMessages();
    }

    private com.google.firebase.firestore.ListenerRegistration dmListener;
    private void listenForUnreadMessages() {
        String uid = session.getUserId();
        if (uid == null) return;
        if (dmListener != null) dmListener.remove();
        dmListener = db.collection("conversations")
                .whereArrayContains("participants", uid)
                .addSnapshotListener((value, error) -> {
                    if (value == null || error != null) return;
                    int totalUnread = 0;
                    for (com.google.firebase.firestore.DocumentSnapshot doc : value.getDocuments()) {
                        Long count = doc.getLong("unread_" + uid);
                        if (count != null) totalUnread += count.intValue();
                    }
                    TextView tvNavBadge = findViewById(R.id.tvNavMessageBadge);
                    if (totalUnread > 0) {
                        String badgeText = totalUnread > 99 ? "99+" : String.valueOf(totalUnread);
                        if (tvNavBadge != null) {
                            tvNavBadge.setVisibility(View.VISIBLE);
                            tvNavBadge.setText(badgeText);
                        }
                    } else {
                        if (tvNavBadge != null) tvNavBadge.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dmListener != null) dmListener.remove();
    }

    private void initViews() {
        imgTextPostPreview = findViewById(R.id.imgTextPostPreview);
        etDescriptionText  = findViewById(R.id.etDescriptionText);
        etTitle            = findViewById(R.id.etTitle);
        etSpotifyUrl       = findViewById(R.id.etSpotifyUrl);
        btnOpenCodeEditor  = findViewById(R.id.btnOpenCodeEditor);
        tvCodeStatus       = findViewById(R.id.tvCodeStatus);
        if (btnOpenCodeEditor != null) {
            btnOpenCodeEditor.setOnClickListener(v -> openCodeEditor());
        }
        setupTypeSelector();
        tvTitleCounter     = findViewById(R.id.tvTitleCounter);
        tvDescCounter      = findViewById(R.id.tvDescCounter);
        setupTextLimits();
        btnPickCommunity     = findViewById(R.id.btnPickCommunity);
        if (btnPickCommunity != null) {
            btnPickCommunity.setOnClickListener(v -> showCommunityPicker());
            preselectGeneralCommunity();
        }
        layoutImagePlaceholder = findViewById(R.id.layoutImagePlaceholder);
        radioCategory          = findViewById(R.id.radioCategory);
        buildCategoryChips();
        switchAnonymous        = findViewById(R.id.switchAnonymous);
        tvStatus               = findViewById(R.id.tvStatus);
        btnSubmit              = findViewById(R.id.btnSubmit);
        findViewById(R.id.btnNavUpload).setSelected(true);

        findViewById(R.id.btnNavHome).setOnClickListener(v -> {
            v.setSelected(true);
            finish();
        });
        findViewById(R.id.btnNavSearch).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, SearchActivity.class));
            finish();
        });
        findViewById(R.id.btnNavMessages).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, MessagesActivity.class));
            finish();
        });
        findViewById(R.id.btnNavProfile).setOnClickListener(v -> {
            v.setSelected(true);
            startActivity(new Intent(this, ProfileActivity.class));
            finish();
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnPickImage).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            String[] mimetypes = {"image/*", "video/*"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            startActivityForResult(intent, PICK_MEDIA);
        });

        btnSubmit.setOnClickListener(v -> submitPost());
    }

    private byte[] compressImage(Uri uri, int maxDim, int quality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream s = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(s, null, bounds);
            }
            // Subsample while decoding so the bitmap stays at most about twice the target size
            int inSample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / inSample > maxDim * 2) inSample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSample;
            Bitmap bmp;
            try (InputStream s = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(s, null, opts);
            }
            if (bmp == null) return null;

            bmp = applyExif(uri, bmp);

            int w = bmp.getWidth(), h = bmp.getHeight();
            int longestSide = Math.max(w, h);
            if (longestSide > maxDim) {
                float scale = (float) maxDim / longestSide;
                int nw = Math.round(w * scale), nh = Math.round(h * scale);
                Bitmap out = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                if (out != bmp) bmp.recycle();
                bmp = out;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            bmp.recycle();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    private Bitmap applyExif(Uri uri, Bitmap bmp) {
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) return bmp;
                int orientation = new androidx.exifinterface.media.ExifInterface(in)
                        .getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
                android.graphics.Matrix m = new android.graphics.Matrix();
                switch (orientation) {
                    case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:  m.postRotate(90);  break;
                    case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180: m.postRotate(180); break;
                    case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); break;
                    case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-1, 1); break;
                    case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:   m.postScale( 1,-1); break;
                    default: return bmp;
                }
                Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                if (out != bmp) bmp.recycle();
                return out;
            }
        } catch (Exception e) {
            return bmp;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE_EDITOR) {
            if (resultCode != RESULT_OK || data == null) return;
            codeHtml = data.getStringExtra(CodeEditorActivity.EXTRA_HTML);
            if (codeHtml == null) codeHtml = "";
            codeCss  = data.getStringExtra(CodeEditorActivity.EXTRA_CSS);
            if (codeCss == null) codeCss = "";
            codeJs   = data.getStringExtra(CodeEditorActivity.EXTRA_JS);
            if (codeJs == null) codeJs = "";

            boolean has = !(codeHtml.trim().isEmpty() && codeCss.trim().isEmpty() && codeJs.trim().isEmpty());
            if (tvCodeStatus != null) {
                tvCodeStatus.setVisibility(has ? View.VISIBLE : View.GONE);
                tvCodeStatus.setText(has ? "✓ Kod eklendi (düzenlemek için tekrar aç)" : "");
            }
            return;
        }

        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == PICK_MEDIA) {
            Uri newUri = data.getData();
            if (newUri == null) return;

            // A different file invalidates the previously uploaded media
            if (uploadedForUri != null && !uploadedForUri.equals(newUri)) {
                uploadedMediaUrl = null;
                uploadedForUri   = null;
            }
            // A refused file gives the choice back to the file picked before, which the preview
            // still shows.
            Uri kept = mediaUri;
            mediaUri = newUri;

            String mimeType = getContentResolver().getType(mediaUri);
            boolean isVideo = mimeType != null && mimeType.startsWith("video");
            long sizeBytes = getMediaSize(mediaUri);
            long maxSize = isVideo ? 100L * 1024 * 1024 : 10L * 1024 * 1024;
            if (sizeBytes > maxSize) {
                String what = isVideo ? "Video en fazla 100 MB" : "Fotoğraf en fazla 10 MB";
                Toast.makeText(this, what + " olabilir. Seçtiğin dosya çok büyük.",
                        Toast.LENGTH_LONG).show();
                mediaUri = kept;
                return;
            }
            if (isVideo) {
                long durationMs = getVideoDuration(mediaUri);
                if (durationMs > 10L * 60 * 1000) {
                    Toast.makeText(this, "Video en fazla 10 dakika olabilir. Daha kısa bir video seç.",
                            Toast.LENGTH_LONG).show();
                    mediaUri = kept;
                    return;
                }
            }

            if (isVideo) {
                mediaType = "video";
                imgTextPostPreview.setImageResource(android.R.drawable.presence_video_online);
            } else {
                mediaType = "image";
                imgTextPostPreview.setImageURI(mediaUri);
            }
            layoutImagePlaceholder.setVisibility(View.GONE);
        }
    }

    private long getMediaSize(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null) {
                int col = c.getColumnIndex(OpenableColumns.SIZE);
                if (col >= 0 && c.moveToFirst() && !c.isNull(col)) return c.getLong(col);
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private long getVideoDuration(Uri uri) {
        android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
        try {
            r.setDataSource(this, uri);
            String ms = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms != null ? Long.parseLong(ms) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    private void setupTextLimits() {
        if (etTitle != null) {
            etTitle.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_TITLE) });
            etTitle.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    updateCounter(tvTitleCounter, s.length(), MAX_TITLE);
                }
            });
            updateCounter(tvTitleCounter, 0, MAX_TITLE);
        }
        if (etDescriptionText != null) {
            etDescriptionText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_DESC) });
            etDescriptionText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    updateCounter(tvDescCounter, s.length(), MAX_DESC);
                }
            });
            updateCounter(tvDescCounter, 0, MAX_DESC);
        }
    }

    private void updateCounter(TextView counter, int len, int max) {
        if (counter == null) return;
        counter.setText(len + " / " + max);
        int color = len >= max * 0.9 ? android.graphics.Color.parseColor("#FF7043")
                : android.graphics.Color.parseColor("#5A5A5A");
        counter.setTextColor(color);
    }

    private void preselectGeneralCommunity() {
        db.collection("communities").document(GENERAL_COMMUNITY_ID)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) return;
                    selectedCommunityId   = doc.getId();
                    selectedCommunityName = doc.getString("name");
                    selectedCommunityIcon = doc.getString("icon_url");
                    btnPickCommunity.setText(selectedCommunityName);
                    btnPickCommunity.setTextColor(0xFFFFFFFF);
                });
    }

    private void showCommunityPicker() {
        String userId = session.getUserId();
        if (userId == null) return;

        db.collection("community_members")
                .whereEqualTo("user_id", userId)
                .get()
                .addOnSuccessListener(snap -> {
                    if (snap.isEmpty()) {
                        Toast.makeText(this, "Henüz bir topluluğa katılmadın. Topluluklar sekmesinden katılabilirsin.",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    List<String> ids = new ArrayList<>();
                    for (DocumentSnapshot s : snap) {
                        String cid = s.getString("community_id");
                        if (cid != null) ids.add(cid);
                    }

                    List<CommunityModel> all = new ArrayList<>();
                    int[] done = {0};
                    // The dialog opens once every community lookup has finished
                    for (String cid : ids) {
                        db.collection("communities").document(cid).get()
                                .addOnSuccessListener(cdoc -> {
                                    if (cdoc.exists()) {
                                        CommunityModel c = new CommunityModel();
                                        c.setId(cdoc.getId());
                                        c.setName(cdoc.getString("name"));
                                        c.setIconUrl(cdoc.getString("icon_url"));
                                        Long mc = cdoc.getLong("member_count");
                                        c.setMemberCount(mc != null ? mc.intValue() : 0);
                                        all.add(c);
                                    }
                                    if (++done[0] >= ids.size()) showPickerDialog(all);
                                })
                                .addOnFailureListener(e -> {
                                    if (++done[0] >= ids.size()) showPickerDialog(all);
                                });
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Topluluklar yüklenemedi: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    android.util.Log.e("UploadActivity", "community_members sorgusu hata", e);
                });
    }

    private void showPickerDialog(List<CommunityModel> all) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_community_picker, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();

        EditText etSearch      = dialogView.findViewById(R.id.etCommunitySearch);
        RecyclerView rv        = dialogView.findViewById(R.id.rvPickerCommunities);
        TextView tvEmpty       = dialogView.findViewById(R.id.tvPickerEmpty);
        TextView btnClear      = dialogView.findViewById(R.id.btnClearCommunity);

        List<CommunityModel> shown = new ArrayList<>(all);

        rv.setLayoutManager(new LinearLayoutManager(this));
        PickerAdapter adapter = new PickerAdapter(shown, c -> {
            selectedCommunityId   = c.getId();
            selectedCommunityName = c.getName();
            selectedCommunityIcon = c.getIconUrl();
            btnPickCommunity.setText(c.getName());
            btnPickCommunity.setTextColor(0xFFFFFFFF);
            dialog.dismiss();
        });
        rv.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                String q = s.toString().trim().toLowerCase();
                shown.clear();
                for (CommunityModel cm : all) {
                    String n = cm.getName() != null ? cm.getName().toLowerCase() : "";
                    if (q.isEmpty() || n.contains(q)) shown.add(cm);
                }
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });

        btnClear.setText("Kapat");
        btnClear.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        FontHelper.applyFont(dialogView);
    }

    private static class PickerVH extends RecyclerView.ViewHolder {
        ImageView icon; TextView name, members;
        PickerVH(View v) {
            super(v);
            icon    = v.findViewById(R.id.imgPickerIcon);
            name    = v.findViewById(R.id.tvPickerName);
            members = v.findViewById(R.id.tvPickerMembers);
        }
    }

    private interface OnPick { void pick(CommunityModel c); }

    private class PickerAdapter extends RecyclerView.Adapter<PickerVH> {
        private final List<CommunityModel> items;
        private final OnPick onPick;

        PickerAdapter(List<CommunityModel> items, OnPick onPick) {
            this.items = items; this.onPick = onPick;
        }

        @Override
        public PickerVH onCreateViewHolder(ViewGroup p, int t) {
            return new PickerVH(getLayoutInflater()
                    .inflate(R.layout.item_community_picker, p, false));
        }

        @Override
        public void onBindViewHolder(PickerVH h, int pos) {
            CommunityModel c = items.get(pos);
            h.name.setText(c.getName());
            h.members.setText(c.getMemberCount() + " üye");
            if (c.getIconUrl() != null && !c.getIconUrl().isEmpty()) {
                ImageLoader.load(c.getIconUrl(), h.icon);
            } else {
                h.icon.setImageDrawable(null);
            }
            h.itemView.setOnClickListener(v -> onPick.pick(c));
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    private void updateProgress(String label, int percent) {
        if (tvStatus == null) return;
        int p = Math.max(0, Math.min(100, percent));
        tvStatus.setText(label + "  %" + p);
    }

    private void setupTypeSelector() {
        View typeMedia    = findViewById(R.id.typeMedia);
        View typeMusic    = findViewById(R.id.typeMusic);
        View typeCode     = findViewById(R.id.typeCode);
        View typeTextOnly = findViewById(R.id.typeTextOnly);
        View containerMusic = findViewById(R.id.containerMusic);
        View containerCode  = findViewById(R.id.containerCode);
        View mediaCard      = findViewById(R.id.btnPickImage);
        if (typeMedia == null) return;

        View.OnClickListener select = v -> {
            typeMedia.setSelected(false);
            typeMusic.setSelected(false);
            typeCode.setSelected(false);
            typeTextOnly.setSelected(false);
            if (mediaCard != null)      mediaCard.setVisibility(View.GONE);
            if (containerMusic != null) containerMusic.setVisibility(View.GONE);
            if (containerCode != null)  containerCode.setVisibility(View.GONE);
            v.setSelected(true);
            if (v.getId() == R.id.typeMedia && mediaCard != null) mediaCard.setVisibility(View.VISIBLE);
            else if (v.getId() == R.id.typeMusic && containerMusic != null) containerMusic.setVisibility(View.VISIBLE);
            else if (v.getId() == R.id.typeCode && containerCode != null) containerCode.setVisibility(View.VISIBLE);
        };
        typeMedia.setOnClickListener(select);
        typeMusic.setOnClickListener(select);
        typeCode.setOnClickListener(select);
        typeTextOnly.setOnClickListener(select);
        typeTextOnly.setSelected(true);
    }

    private void openCodeEditor() {
        Intent i = new Intent(this, CodeEditorActivity.class);
        i.putExtra(CodeEditorActivity.EXTRA_HTML, codeHtml);
        i.putExtra(CodeEditorActivity.EXTRA_CSS, codeCss);
        i.putExtra(CodeEditorActivity.EXTRA_JS, codeJs);
        startActivityForResult(i, REQ_CODE_EDITOR);
    }

    private void buildCategoryChips() {
        if (radioCategory == null) return;
        radioCategory.removeAllViews();
        int margin = (int)(8 * getResources().getDisplayMetrics().density);
        for (String cat : Categories.ALL) {
            RadioButton rb = new RadioButton(this);
            rb.setText(cat);
            try { rb.setTextAppearance(R.style.CategoryChip); } catch (Exception ignored) {}
            rb.setButtonDrawable(null);
            rb.setBackgroundResource(R.drawable.category_chip_bg);
            rb.setTextColor(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
            rb.setPadding((int)(16 * getResources().getDisplayMetrics().density),
                    (int)(9 * getResources().getDisplayMetrics().density),
                    (int)(16 * getResources().getDisplayMetrics().density),
                    (int)(9 * getResources().getDisplayMetrics().density));
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, margin, 0);
            rb.setLayoutParams(lp);
            radioCategory.addView(rb);
        }
    }

    private void submitPost() {
        String title = etTitle != null ? etTitle.getText().toString().trim() : "";

        if (title.isEmpty()) {
            Toast.makeText(this, "Lütfen bir başlık yaz", Toast.LENGTH_SHORT).show();
            if (etTitle != null) etTitle.requestFocus();
            return;
        }

        if (selectedCommunityId == null || selectedCommunityId.isEmpty()) {
            Toast.makeText(this, "Lütfen bir topluluk seç", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!CodeRunner.isWithinLimits(codeHtml, codeCss, codeJs)) {
            Toast.makeText(this, "Kod çok uzun. Her bölüm (HTML/CSS/JS) en fazla 20000 karakter olabilir.", Toast.LENGTH_LONG).show();
            return;
        }

        String desc = etDescriptionText.getText().toString().trim();
        String userId = session.getUserId();

        if (userId == null) {
            Toast.makeText(this, "Oturum bulunamadı, lütfen tekrar giriş yapın", Toast.LENGTH_SHORT).show();
            return;
        }

        int selectedCatId = radioCategory.getCheckedRadioButtonId();
        if (selectedCatId == -1) {
            Toast.makeText(this, "Lütfen bir kategori seçin", Toast.LENGTH_SHORT).show();
            return;
        }
        String categoryTmp = Categories.DEFAULT;
        RadioButton selectedRb = radioCategory.findViewById(selectedCatId);
        if (selectedRb != null && selectedRb.getText() != null) {
            categoryTmp = selectedRb.getText().toString();
        }
        final String category = categoryTmp;

        btnSubmit.setEnabled(false);
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText("Hazırlanıyor...");

        final boolean[] uploadedFreshThisAttempt = {false};
        final StorageReference[] freshlyUploadedRef = {null};

        new Thread(() -> {
            int uploaderLevel = 0;
            try {
                DocumentSnapshot snap = Tasks.await(
                        db.collection("users").document(userId).get());
                Long k = snap != null ? snap.getLong("karma") : null;
                uploaderLevel = LenPointLevel.getLevel(k != null ? k : 0);
            } catch (Exception ignored) {}
            try {
                boolean isAnonymous = switchAnonymous != null && switchAnonymous.isChecked();

                Map<String, Object> postData = new HashMap<>();
                postData.put("title",         title);
                postData.put("description",   desc);
                postData.put("category",      category);
                postData.put("is_anonymous",  isAnonymous);
                if (isAnonymous) {
                    postData.put("uploader_id",     "");
                    postData.put("uploader_name",   "Anonim");
                    postData.put("uploader_avatar", "");
                    postData.put("uploader_level",  0);
                } else {
                    postData.put("uploader_id",     userId);
                    postData.put("uploader_name",   session.getUsername());
                    postData.put("uploader_avatar", session.getAvatar());
                    postData.put("uploader_level",  uploaderLevel);
                }
                postData.put("likes",         0);
                postData.put("comments",      0);
                postData.put("community_id",   selectedCommunityId   != null ? selectedCommunityId   : "");
                postData.put("community_name", selectedCommunityName != null ? selectedCommunityName : "");
                postData.put("community_icon", selectedCommunityIcon != null ? selectedCommunityIcon : "");
                String spotifyRaw = etSpotifyUrl != null ? etSpotifyUrl.getText().toString().trim() : "";
                String spotifyEmbed = SpotifyHelper.extractEmbedUrl(spotifyRaw);
                if (spotifyEmbed == null) spotifyEmbed = SpotifyHelper.extractEmbedUrl(desc);
                postData.put("spotify_url", spotifyEmbed != null ? spotifyEmbed : "");
                postData.put("created_at", FieldValue.serverTimestamp());
                postData.put("status",        "approved");

                postData.put("type",      "text");
                postData.put("video_url", "");
                postData.put("image_url", "");

                boolean hasCode = !(codeHtml.trim().isEmpty() && codeCss.trim().isEmpty() && codeJs.trim().isEmpty());
                postData.put("code_html", codeHtml);
                postData.put("code_css",  codeCss);
                postData.put("code_js",   codeJs);
                if (hasCode) postData.put("type", "code");
                postData.put("hotScore",  0.0);

                if (mediaUri != null) {
                    // Reuse the media already uploaded for this same file in an earlier attempt
                    if (uploadedMediaUrl != null && mediaUri.equals(uploadedForUri)) {
                        if ("video".equals(mediaType)) {
                            postData.put("video_url", uploadedMediaUrl);
                            postData.put("type", "video");
                        } else {
                            postData.put("image_url", uploadedMediaUrl);
                            postData.put("type", "image");
                        }
                    } else if ("video".equals(mediaType)) {
                        String videoFileName = "video_" + System.currentTimeMillis() + ".mp4";
                        StorageReference videoRef = storage.getReference().child("videos/" + userId + "/" + videoFileName);
                        com.google.firebase.storage.UploadTask vUpload = videoRef.putFile(mediaUri);
                        vUpload.addOnProgressListener(snap -> {
                            long total = snap.getTotalByteCount();
                            if (total <= 0) return;
                            int pct = (int)(snap.getBytesTransferred() * 100 / total);
                            runOnUiThread(() -> updateProgress("Video yükleniyor", pct));
                        });
                        Tasks.await(vUpload);
                        String videoUrl = Tasks.await(videoRef.getDownloadUrl()).toString();
                        runOnUiThread(() -> tvStatus.setText("Video yüklendi, paylaşılıyor..."));
                        uploadedFreshThisAttempt[0] = true;
                        freshlyUploadedRef[0] = videoRef;
                        uploadedMediaUrl = videoUrl;
                        uploadedForUri   = mediaUri;
                        postData.put("video_url", videoUrl);
                        postData.put("type", "video");
                    } else {
                        byte[] data = compressImage(mediaUri, 1080, 80);
                        if (data == null) throw new Exception("Görsel işlenemedi");

                        String imageFileName = "post_" + System.currentTimeMillis() + ".jpg";
                        StorageReference imageRef = storage.getReference().child("images/" + userId + "/" + imageFileName);
                        com.google.firebase.storage.UploadTask iUpload = imageRef.putBytes(data);
                        iUpload.addOnProgressListener(snap -> {
                            long total = snap.getTotalByteCount();
                            if (total <= 0) return;
                            int pct = (int)(snap.getBytesTransferred() * 100 / total);
                            runOnUiThread(() -> updateProgress("Fotoğraf yükleniyor", pct));
                        });
                        Tasks.await(iUpload);
                        String imageUrl = Tasks.await(imageRef.getDownloadUrl()).toString();
                        runOnUiThread(() -> tvStatus.setText("Fotoğraf yüklendi, paylaşılıyor..."));
                        uploadedFreshThisAttempt[0] = true;
                        freshlyUploadedRef[0] = imageRef;
                        uploadedMediaUrl = imageUrl;
                        uploadedForUri   = mediaUri;
                        postData.put("image_url", imageUrl);
                        postData.put("type", "image");
                    }
                }

                DocumentReference postRef = db.collection("posts").document();
                // The post and its author link are written together, so a failure saves neither
                com.google.firebase.firestore.WriteBatch batch = db.batch().set(postRef, postData);

                // Anonymous posts keep the real author in a separate collection
                if (isAnonymous) {
                    java.util.Map<String, Object> link = new HashMap<>();
                    link.put("author_id",  userId);
                    link.put("type",       "post");
                    link.put("post_id",    postRef.getId());
                    link.put("created_at", FieldValue.serverTimestamp());
                    batch.set(db.collection("anon_authors").document("post_" + postRef.getId()), link);
                }
                Tasks.await(batch.commit());

                runOnUiThread(() -> {
                    Toast.makeText(this, "Paylaşıldı!", Toast.LENGTH_SHORT).show();
                    finish();
                });

            } catch (Exception e) {
                if (uploadedFreshThisAttempt[0] && freshlyUploadedRef[0] != null) {
                    freshlyUploadedRef[0].delete();
                    uploadedMediaUrl = null;
                    uploadedForUri   = null;
                }
                runOnUiThread(() -> {
                    tvStatus.setText("Hata: " + e.getMessage());
                    btnSubmit.setEnabled(true);
                });
            }
        }).start();
    }
}
