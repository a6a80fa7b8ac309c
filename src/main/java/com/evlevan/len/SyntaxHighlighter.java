/*
 * Recolours an Editable in place for HTML, CSS or JavaScript. It first removes every
 * ForegroundColorSpan the Editable holds, then adds one span per regex match. Passes run in a
 * fixed order per language. Later spans are drawn over earlier ones where matches overlap, such as
 * a keyword inside a string or comment.
 */
package com.evlevan.len;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxHighlighter {

    private static final int C_TAG     = Color.parseColor("#4FC1FF");
    private static final int C_ATTR    = Color.parseColor("#FFB86C");
    private static final int C_STRING  = Color.parseColor("#7EE787");
    private static final int C_KEYWORD = Color.parseColor("#C792EA");
    private static final int C_NUMBER  = Color.parseColor("#FFB86C");
    private static final int C_COMMENT = Color.parseColor("#6A737D");
    private static final int C_CSS_SEL = Color.parseColor("#FFD866");
    private static final int C_CSS_PROP= Color.parseColor("#4FC1FF");

    // Kurallar
    private static final Pattern JS_KEYWORDS = Pattern.compile("\\b(var|let|const|function|return|if|else|for|while|do|switch|case|break|continue|new|this|typeof|instanceof|null|undefined|true|false|class|extends|super|import|export|default|try|catch|finally|throw|async|await|yield|delete|void|in|of)\\b");
    private static final Pattern STRING_PAT    = Pattern.compile("\"[^\"]*\"|'[^']*'|`[^`]*`");
    private static final Pattern NUMBER_PAT    = Pattern.compile("\\b\\d+(\\.\\d+)?\\b");
    private static final Pattern JS_COMMENT    = Pattern.compile("//[^\\n]*|/\\*[\\s\\S]*?\\*/");

    /**
     * Matches tag openings such as <div or </div and the closers > and />; attribute names between
     * them are left to HTML_ATTR.
     */
    private static final Pattern HTML_TAG  = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*|/?>");
    /**
     * Only a name directly followed by = counts, so class= colours class but class = does not.
     */
    private static final Pattern HTML_ATTR = Pattern.compile("\\b([a-zA-Z-]+)(?==)");

    /**
     * The lookahead takes a name before an opening brace, so in .card { the text .card plus its
     * trailing space is coloured.
     */
    private static final Pattern CSS_SELECTOR = Pattern.compile("[.#]?[a-zA-Z][\\w-]*\\s*(?=\\{)");
    private static final Pattern CSS_PROPERTY = Pattern.compile("\\b([a-zA-Z-]+)(?=\\s*:)");
    private static final Pattern CSS_COMMENT  = Pattern.compile("/\\*[\\s\\S]*?\\*/");

    public static void highlight(Editable e, String dil) {
        if (e == null || e.length() == 0) return;
        String text = e.toString();

        int len = e.length();
        ForegroundColorSpan[] old = e.getSpans(0, len, ForegroundColorSpan.class);
        // Without this, each call would stack another layer of spans on the same ranges.
        for (ForegroundColorSpan span : old) e.removeSpan(span);

        switch (dil) {
            case "js":
                apply(e, text, JS_KEYWORDS, C_KEYWORD);
                apply(e, text, NUMBER_PAT, C_NUMBER);
                apply(e, text, STRING_PAT, C_STRING);
                apply(e, text, JS_COMMENT, C_COMMENT);
                break;
            case "css":
                apply(e, text, CSS_SELECTOR, C_CSS_SEL);
                apply(e, text, CSS_PROPERTY, C_CSS_PROP);
                apply(e, text, NUMBER_PAT, C_NUMBER);
                apply(e, text, STRING_PAT, C_STRING);
                apply(e, text, CSS_COMMENT, C_COMMENT);
                break;
            // Any language other than js or css is highlighted as HTML.
            default:
                apply(e, text, HTML_ATTR, C_ATTR);
                apply(e, text, HTML_TAG, C_TAG);
                apply(e, text, STRING_PAT, C_STRING);
                break;
        }
    }

    private static void apply(Editable e, String t, Pattern p, int color) {
        Matcher m = p.matcher(t);
        while (m.find()) {
            // Exclusive on both edges, so text typed right next to a match stays uncoloured until
            // the next highlight call.
            e.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
