/*
 * Signs a user in or registers one with email and password through FirebaseAuth, then opens the
 * main screen. Both paths end in openSession, which reads users/{uid} and stores the id, username,
 * avatar and role in SessionManager before starting MainActivity and finishing. Registration first
 * writes that profile document so the read finds it. The buttons stay disabled for the whole
 * chain, and whichever step fails enables them again.
 */
package com.evlevan.len;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    private FirebaseFirestore db;
    private SessionManager session;

    private EditText etUsername, etEmail, etPassword;
    private Button btnLogin, btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setStatusBarColor(Color.BLACK);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        session = new SessionManager(this);

        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(v -> login());
        btnRegister.setOnClickListener(v -> register());

        FontHelper.applyFont(findViewById(android.R.id.content));
    }

    private void login() {
        String email = etEmail.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces remain part of it, unlike the
        // email.
        String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "E-posta ve şifre gerekli", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both buttons are disabled together so a login and a registration cannot run at the same
        // time.
        setButtonsEnabled(false);
        auth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> openSession(result.getUser().getUid()))
                .addOnFailureListener(e -> {
                    setButtonsEnabled(true);
                    Toast.makeText(this, "Giriş başarısız: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    private void register() {
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Kullanıcı adı, e-posta ve şifre gerekli", Toast.LENGTH_SHORT).show();
            return;
        }

        setButtonsEnabled(false);
        auth.createUserWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> {
                    String uid = result.getUser().getUid();
                    Map<String, Object> user = new HashMap<>();
                    user.put("username", username);
                    // Stored lower-cased with Locale.ROOT, for example "Ada" becomes "ada", in the
                    // same way EditProfileActivity writes it.
                    user.put("username_lower", username.toLowerCase(Locale.ROOT));
                    user.put("avatar_url", "");
                    user.put("bio", "");
                    // New profiles start with karma 0 and role user; openSession later copies this
                    // role into the session.
                    user.put("karma", 0);
                    user.put("role", "user");
                    user.put("created_at", FieldValue.serverTimestamp());

                    // set without merge creates the whole document for this uid, or replaces it if
                    // one exists.
                    db.collection("users").document(uid).set(user)
                            .addOnSuccessListener(unused -> openSession(uid))
                            .addOnFailureListener(e -> {
                                setButtonsEnabled(true);
                                Toast.makeText(this, "Profil oluşturulamadı: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            });
                })
                .addOnFailureListener(e -> {
                    setButtonsEnabled(true);
                    Toast.makeText(this, "Kayıt başarısız: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    // Profili oku, oturumu kaydet ve ana sayfaya geç
    private void openSession(String uid) {
        db.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    // A missing role falls back to user. A missing document gives null for every
                    // field read here.
                    String role = doc.getString("role");
                    session.saveSession(uid, doc.getString("username"), doc.getString("avatar_url"));
                    session.saveRole(role != null ? role : "user");
                    // finish removes the login screen, so pressing back from MainActivity does not
                    // return here.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                })
                .addOnFailureListener(e -> {
                    setButtonsEnabled(true);
                    Toast.makeText(this, "Profil yüklenemedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    private void setButtonsEnabled(boolean enabled) {
        btnLogin.setEnabled(enabled);
        btnRegister.setEnabled(enabled);
    }
}
