package com.evlevan.len;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs a code post's HTML, CSS and JS as one page in a WebView that can reach no local files and
 * opens no other windows.
 */
public class CodeRunner {
    /** Each part may be at most this long; UploadActivity's message names the same number. */
    public static final int MAX_PART_LENGTH = 20000;

    public static void configureSecure(WebView web) {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        web.setWebViewClient(new WebViewClient());
    }

    public static void run(WebView web, String html, String css, String js) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + orEmpty(css) + "</style></head><body>" + orEmpty(html)
                + "<script>" + orEmpty(js) + "</script></body></html>";
        web.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }

    public static void stop(WebView web) {
        web.stopLoading();
        web.loadUrl("about:blank");
    }

    public static boolean isWithinLimits(String html, String css, String js) {
        return orEmpty(html).length() <= MAX_PART_LENGTH && orEmpty(css).length() <= MAX_PART_LENGTH
                && orEmpty(js).length() <= MAX_PART_LENGTH;
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
