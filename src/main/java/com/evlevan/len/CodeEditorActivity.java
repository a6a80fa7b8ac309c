/*
 * Full-screen editor that keeps three code buffers (HTML, CSS and JS) behind one EditText. Only
 * the active tab's buffer is shown, and its text is copied back into the matching field on every
 * edit, tab switch, preview and save. A TextWatcher keeps the buffers, the line-number gutter and
 * the syntax highlighting in step, and the switchingTab flag mutes it whenever the code itself
 * replaces the editor text. Preview renders all three buffers through CodeRunner in an embedded
 * WebView. Save returns them under the same extra keys the activity reads at start, so a caller
 * can reopen the editor with the result.
 */
package com.evlevan.len;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tam ekran kod editörü.
 *
 * Üç sekme (HTML / CSS / JS) + satır numaralı, syntax-highlight'lı editör
 * + Önizle (WebView'de çalıştır) + Kaydet (sonucu çağıran ekrana döndür).
 */
public class CodeEditorActivity extends AppCompatActivity {

    public static final String EXTRA_HTML = "code_html";
    public static final String EXTRA_CSS = "code_css";
    public static final String EXTRA_JS = "code_js";

    private EditText etEditor;
    private TextView tvLineNumbers;
    private TextView tabHtml, tabCss, tabJs;
    private WebView webPreview;
    private View previewContainer;

    /**
     * Each buffer starts as "" and is only ever assigned a non-null string, so trim() in
     * runPreview and putExtra in saveAndReturn always receive a string.
     */
    private String htmlCode = "";
    private String cssCode = "";
    private String jsCode = "";
    /**
     * Holds one of "html", "css" or "js". It decides which buffer edits go to and which language
     * is passed to the highlighter.
     */
    private String activeTab = "html";

    /**
     * While this is true, afterTextChanged returns early and switchTab skips saving the editor
     * text into the previous tab.
     */
    private boolean switchingTab = false; // sekme değişirken watcher kaydetmesin

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#0D0D0F"));
        setContentView(R.layout.activity_code_editor);

        // Başlangıç kodları (varsa, daha önce eklenmiş/yazılmış olabilir)
        htmlCode = getIntent().getStringExtra(EXTRA_HTML) != null
                ? getIntent().getStringExtra(EXTRA_HTML) : "";
        cssCode = getIntent().getStringExtra(EXTRA_CSS) != null
                ? getIntent().getStringExtra(EXTRA_CSS) : "";
        jsCode = getIntent().getStringExtra(EXTRA_JS) != null
                ? getIntent().getStringExtra(EXTRA_JS) : "";

        etEditor = findViewById(R.id.etEditor);
        tvLineNumbers = findViewById(R.id.tvLineNumbers);
        tabHtml = findViewById(R.id.tabHtml);
        tabCss = findViewById(R.id.tabCss);
        tabJs = findViewById(R.id.tabJs);
        webPreview = findViewById(R.id.webEditorPreview);
        previewContainer = findViewById(R.id.editorPreviewContainer);

        CodeRunner.configureSecure(webPreview);

        tabHtml.setOnClickListener(v -> switchTab("html"));
        tabCss.setOnClickListener(v -> switchTab("css"));
        tabJs.setOnClickListener(v -> switchTab("js"));

        findViewById(R.id.btnEditorBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnEditorPreview).setOnClickListener(v -> runPreview());
        findViewById(R.id.btnEditorSave).setOnClickListener(v -> saveAndReturn());

        // Yaz → highlight + satır numarası
        etEditor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int s2, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int s2, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // When switchTab calls setText, this fires while switchingTab is true and stops
                // here, so loading a tab never writes into a buffer. switchTab then updates the
                // line numbers and highlighting itself.
                if (switchingTab) return;
                String text = s.toString();
                switch (activeTab) {
                    case "html": htmlCode = text; break;
                    case "css": cssCode = text; break;
                    case "js": jsCode = text; break;
                }
                // Runs after every keystroke, so the gutter and highlighting follow the current
                // text. The highlighter receives the live Editable together with the active tab's
                // language.
                updateLineNumbers();
                SyntaxHighlighter.highlight(s, activeTab);
            }
        });

        // Kaydırınca satır numaraları da onunla kaysın
        etEditor.setOnScrollChangeListener((v, x, y, ox, oy) -> tvLineNumbers.setScrollY(y));

        FontHelper.applyFont(findViewById(android.R.id.content));

        // Without the flag, switchTab would first save the still-empty editor into htmlCode,
        // because activeTab starts as "html", and the code from the Intent would be lost.
        switchingTab = true; // the editor is still empty: keep the code passed in
        switchTab("html");
    }

    /** Sekme değişir; o sekmenin kodu düzenleyiciye yüklenir, highlight edilir. */
    private void switchTab(String tab) {
        // Önce aktif sekmenin yaptığı düzenlemeyi alanına geri yaz
        if (!switchingTab) {
            // Saves the outgoing tab's text before activeTab changes. This step is skipped only on
            // the first call from onCreate.
            String cur = etEditor.getText().toString();
            switch (activeTab) {
                case "html": htmlCode = cur; break;
                case "css": cssCode = cur; break;
                case "js": jsCode = cur; break;
            }
        }
        activeTab = tab;
        switchingTab = true;

        String content;
        String hintSample;
        // Any value other than "css" or "js" falls through to the HTML buffer. The sample text is
        // set as a hint, so it shows only while the buffer is empty.
        switch (tab) {
            case "css":
                content = cssCode;
                hintSample = "#kutu {\n  color: #7C6EF7;\n  font-size: 40px;\n}";
                break;
            case "js":
                content = jsCode;
                hintSample = "document.getElementById('kutu')\n  .onclick = () => alert('tık!');";
                break;
            default:
                content = htmlCode;
                hintSample = "<div id='kutu'>Merhaba Lond!</div>";
                break;
        }
        etEditor.setText(content);
        etEditor.setHint(hintSample);
        // Puts the cursor at the end of the loaded text. For an empty buffer that is position 0.
        etEditor.setSelection(content.length());

        // Cleared before highlighting so that typing after the switch is recorded into the new
        // tab's buffer again.
        switchingTab = false;
        highlightTab(tab);
        updateLineNumbers();
        SyntaxHighlighter.highlight(etEditor.getText(), activeTab);
    }

    private void highlightTab(String tab) {
        int active = android.graphics.Color.parseColor("#3B82F6");
        int passive = android.graphics.Color.parseColor("#1A1A22");
        int activeText = android.graphics.Color.WHITE;
        int passiveText = android.graphics.Color.parseColor("#8A8AA0");

        tabHtml.setBackgroundColor("html".equals(tab) ? active : passive);
        tabCss.setBackgroundColor("css".equals(tab) ? active : passive);
        tabJs.setBackgroundColor("js".equals(tab) ? active : passive);
        tabHtml.setTextColor("html".equals(tab) ? activeText : passiveText);
        tabCss.setTextColor("css".equals(tab) ? activeText : passiveText);
        tabJs.setTextColor("js".equals(tab) ? activeText : passiveText);
    }

    private void updateLineNumbers() {
        // getLineCount can be 0 before the EditText has been laid out, so the gutter shows at
        // least "1". Example: three lines build "1\n2\n3", with no newline after the last number.
        int lines = etEditor.getLineCount();
        if (lines < 1) lines = 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= lines; i++) {
            sb.append(i);
            if (i < lines) sb.append("\n");
        }
        tvLineNumbers.setText(sb.toString());
    }

    private void runPreview() {
        // Önizleme her zaman düzenleyicideki GÜNCEL metinden çalışır
        String cur = etEditor.getText().toString();
        switch (activeTab) {
            case "html": htmlCode = cur; break;
            case "css": cssCode = cur; break;
            case "js": jsCode = cur; break;
        }
        // The check uses trimmed text, so buffers holding only spaces or newlines count as empty
        // and nothing is run.
        if (htmlCode.trim().isEmpty() && cssCode.trim().isEmpty() && jsCode.trim().isEmpty()) {
            Toast.makeText(this, "Önce kod yaz.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The preview area is made visible here on the first successful run. Nothing in this
        // activity hides it again.
        previewContainer.setVisibility(View.VISIBLE);
        CodeRunner.run(webPreview, htmlCode, cssCode, jsCode);
    }

    private void saveAndReturn() {
        // Son düzenlemeyi alanına yaz, sonucu döndür
        String cur = etEditor.getText().toString();
        switch (activeTab) {
            case "html": htmlCode = cur; break;
            case "css": cssCode = cur; break;
            case "js": jsCode = cur; break;
        }
        // Uses the same three keys as the incoming extras. RESULT_OK followed by finish hands the
        // buffers to the caller, while the back button finishes without setting a result.
        Intent result = new Intent();
        result.putExtra(EXTRA_HTML, htmlCode);
        result.putExtra(EXTRA_CSS, cssCode);
        result.putExtra(EXTRA_JS, jsCode);
        setResult(RESULT_OK, result);
        finish();
    }
}
