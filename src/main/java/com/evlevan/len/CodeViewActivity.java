/*
 * Full-screen runner that reads HTML, CSS, JS and an optional title from Intent extras. It renders
 * the code in a WebView once on creation and again on each reload tap. The WebView is paused and
 * resumed with the activity and handed to CodeRunner.stop when the activity is destroyed.
 */
package com.evlevan.len;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tam ekran kod önizleme: gönderinin kodunu büyük bir WebView'de çalıştırır.
 */
public class CodeViewActivity extends AppCompatActivity {

    public static final String EXTRA_HTML = "code_html";
    public static final String EXTRA_CSS = "code_css";
    public static final String EXTRA_JS = "code_js";
    public static final String EXTRA_TITLE = "code_title";

    private WebView web;
    private String html, css, js;

    @Override
    protected void attachBaseContext(android.content.Context newBase) {
        // The incoming context is wrapped by FontScaleHelper before the activity loads any
        // resource or layout from it.
        super.attachBaseContext(com.evlevan.len.FontScaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#0D0D0F"));

        setContentView(R.layout.activity_code_view);

        // A missing extra stays null here and is passed to CodeRunner.run unchanged.
        html = getIntent().getStringExtra(EXTRA_HTML);
        css = getIntent().getStringExtra(EXTRA_CSS);
        js = getIntent().getStringExtra(EXTRA_JS);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        TextView tvTitle = findViewById(R.id.tvCodeViewTitle);
        // The title from the layout is kept unless a non-empty title extra is supplied.
        if (tvTitle != null && title != null && !title.isEmpty()) tvTitle.setText(title);

        web = findViewById(R.id.webCodeFull);
        CodeRunner.configureSecure(web);

        findViewById(R.id.btnCodeViewBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnCodeViewReload).setOnClickListener(v -> run());

        // otomatik başlat
        run();

        // Yazı tipi: sayfa içeriğini sar
        FontHelper.applyFont(findViewById(android.R.id.content));
    }

    /**
     * Reuses the fields read in onCreate, so a reload runs the same code again from the start.
     */
    private void run() { CodeRunner.run(web, html, css, js); }

    // Sayfadan çıkıldığında/döndüğünde WebView'i duraklat/sürdür
    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * stop is called before super.onDestroy, while the web field still points at the view.
     */
    @Override protected void onDestroy() { CodeRunner.stop(web); super.onDestroy(); }
}
