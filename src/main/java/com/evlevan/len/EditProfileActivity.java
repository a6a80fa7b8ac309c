/*
 * Lets the signed-in user change the username, bio and favourite music stored in users/{uid}.
 * onCreate shows the cached username from SessionManager at once, then replaces it and fills the
 * other fields from Firestore. save writes four fields back with update; on success it refreshes
 * the cached username and closes the screen.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EditProfileActivity extends AppCompatActivity {

    private FirebaseFirestore db;
    private SessionManager session;
    /**
     * Taken from FirebaseAuth, not from the session. When it is null the form still shows, but
     * nothing is loaded or saved.
     */
    private String uid;

    private EditText etUsername, etBio, etFavoriteMusic;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getWindow().setStatusBarColor(Color.BLACK);

        FontHelper.applyFont(findViewById(android.R.id.content));
        ThemeHelper.applyTheme(this);

        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);
        uid = FirebaseAuth.getInstance().getUid();

        etUsername = findViewById(R.id.etUsername);
        etBio = findViewById(R.id.etBio);
        etFavoriteMusic = findViewById(R.id.etFavoriteMusic);
        btnSave = findViewById(R.id.btnSave);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());

        etUsername.setText(session.getUsername());
        if (uid == null) return;

        // Mevcut değerleri yükle
        db.collection("users").document(uid).get().addOnSuccessListener(doc -> {
            if (!doc.exists()) return;
            String username = doc.getString("username");
            // A missing username keeps the session value already in the field, while bio and music
            // are set directly from the document.
            if (username != null) etUsername.setText(username);
            etBio.setText(doc.getString("bio"));
            etFavoriteMusic.setText(doc.getString("favorite_music"));
        });
    }

    private void save() {
        String username = etUsername.getText().toString().trim();
        if (username.isEmpty()) {
            Toast.makeText(this, "Kullanıcı adı boş olamaz", Toast.LENGTH_SHORT).show();
            return;
        }
        if (uid == null) return;

        Map<String, Object> updates = new HashMap<>();
        updates.put("username", username);
        // Locale.ROOT keeps the lowercasing independent of the device language, so "Ali" always
        // becomes "ali"; under a Turkish locale "I" would become a dotless ı.
        updates.put("username_lower", username.toLowerCase(Locale.ROOT));
        updates.put("bio", etBio.getText().toString().trim());
        updates.put("favorite_music", etFavoriteMusic.getText().toString().trim());

        // The button is disabled during the write to block double submits. Only the failure path
        // enables it again, because success finishes the activity.
        btnSave.setEnabled(false);
        // Unlike set, update fails if users/{uid} does not exist, and it leaves fields not listed
        // here, such as karma and role, untouched.
        db.collection("users").document(uid).update(updates)
                .addOnSuccessListener(unused -> {
                    session.updateUsername(username);
                    Toast.makeText(this, "Profil güncellendi", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .addOnFailureListener(e -> {
                    btnSave.setEnabled(true);
                    Toast.makeText(this, "Kaydedilemedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }
}
