package com.privotra.app.util;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

/**
 * Text checks and link handling shared by the screens.
 */
public class Strings {

    public interface LinkClickListener {
        void onLinkClick(String url);
    }

    /**
     * True for null and for text of length zero.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isValidEmail(CharSequence text) {
        return !isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Puts a clickable span in the place of the given URL span, drawn in linkColor, that hands the
     * span's URL to the listener instead of opening it.
     */
    public static void makeLinkClickable(SpannableStringBuilder builder, final URLSpan span, final int linkColor, final LinkClickListener listener) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                listener.onLinkClick(span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setColor(linkColor);
            }
        };
        builder.setSpan(clickable, start, end, flags);
        builder.removeSpan(span);
    }
}
