/*
 * Finds the first Spotify link in free text, turns it into an embed player address, and supplies
 * the WebView setup and HTML page that play it inline. extractEmbedUrl tries the open.spotify.com
 * web form before the spotify: URI form, and containsSpotifyLink just tests its result for null. A
 * caller configures a WebView with configureWebView and then loads the page from buildEmbedHtml
 * for the extracted URL. The WebView client keeps embed addresses inside the view and hands other
 * navigations to the system.
 */
package com.evlevan.len;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spotify yardımcı sınıfı.
 *
 * Hem {@code open.spotify.com} web bağlantılarını hem de {@code spotify:...} URI'lerini
 * algılar; resmî Spotify embed URL'ine dönüştürür ve inline bir WebView içinde oynatır.
 */
public final class SpotifyHelper {

    /**
     * Matches the host, an optional single path segment, the content type and an alphanumeric id.
     * The id stops at the first other character, so open.spotify.com/xx/track/Ab12?si=q gives
     * track and Ab12, and the query is dropped.
     */
    private static final Pattern WEB_PATTERN = Pattern.compile(
            "open\\.spotify\\.com/(?:[a-zA-Z0-9-]+/)?(track|album|playlist|episode|show)/([a-zA-Z0-9]+)");
    /**
     * Colon-separated form: spotify:album:Xy9 gives album and Xy9.
     */
    private static final Pattern URI_PATTERN = Pattern.compile(
            "spotify:(track|album|playlist|episode|show):([a-zA-Z0-9]+)");

    private SpotifyHelper() { }

    public static boolean containsSpotifyLink(String text) {
        return extractEmbedUrl(text) != null;
    }

    /**
     * Metin içindeki ilk Spotify bağlantısını bulur ve
     * {@code https://open.spotify.com/embed/{tur}/{id}} biçiminde embed URL'i döner.
     */
    public static String extractEmbedUrl(String text) {
        if (text == null || text.isEmpty()) return null;

        // The web form is searched over the whole text first, so when both forms appear it wins
        // even if the URI comes earlier.
        Matcher m = WEB_PATTERN.matcher(text);
        if (m.find()) {
            return buildEmbedUrl(m.group(1), m.group(2));
        }

        m = URI_PATTERN.matcher(text);
        if (m.find()) {
            return buildEmbedUrl(m.group(1), m.group(2));
        }
        return null;
    }

    private static String buildEmbedUrl(String type, String id) {
        if (type == null || id == null) return null;
        return "https://open.spotify.com/embed/" + type + "/" + id;
    }

    // ---------------------------------------------------------------------------
    // WebView yapılandırması
    // ---------------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(WebView web) {
        if (web == null) return;

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Playback waits for a tap inside the player instead of starting when the page loads.
        s.setMediaPlaybackRequiresUserGesture(true);

        // Fully transparent, matching the transparent page background in buildEmbedHtml, so the
        // host layout shows through.
        web.setBackgroundColor(0x00000000);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A request without a URL becomes an empty string, which has no /embed/ part and
                // so takes the system path below.
                String url = request.getUrl() != null ? request.getUrl().toString() : "";
                // Embed adreslerini WebView içinde yükle; diğer tüm bağlantıları
                // sistemin işlemesine devret.
                if (url.contains("/embed/")) return false;
                try {
                    Context ctx = view.getContext();
                    android.content.Intent intent = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, request.getUrl());
                    // Needed because the view's context is not guaranteed to be an Activity.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (Exception ignored) { }
                // True tells the WebView not to load the address itself, even when starting the
                // intent threw and the exception was swallowed.
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());
    }

    // ---------------------------------------------------------------------------
    // Embed HTML üretimi
    // ---------------------------------------------------------------------------

    /**
     * Spotify resmî embed iframe'ini barındıran HTML belgesini döner.
     * Iframe yüksekliği 80px'tir.
     */
    public static String buildEmbedHtml(String embedUrl) {
        // The query is appended with a leading ?, which fits extractEmbedUrl's results because
        // they carry no query of their own. spfPause and spfPlay are global, so script evaluated
        // in this page can call them by name.
        return "<!DOCTYPE html><html><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>html,body{margin:0;padding:0;background:transparent;overflow:hidden;}"
                + "iframe{border:0;display:block;width:100%;height:80px;}</style>"
                + "</head><body>"
                + "<iframe id='spf' src='" + embedUrl + "?utm_source=generator&theme=0' "
                + "width='100%' height='80' frameborder='0' "
                + "allow='autoplay; clipboard-write; encrypted-media; picture-in-picture' "
                + "loading='lazy'></iframe>"
                + "<script>"
                // Oynatıcıyı dışarıdan duraklatmak / başlatmak için.
                + "function spfPause(){try{document.getElementById('spf').contentWindow"
                + ".postMessage({command:'pause'},'*');}catch(e){}}"
                + "function spfPlay(){try{document.getElementById('spf').contentWindow"
                + ".postMessage({command:'play'},'*');}catch(e){}}"
                + "</script>"
                + "</body></html>";
    }
}
