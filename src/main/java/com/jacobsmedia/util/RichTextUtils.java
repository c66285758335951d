/*
 * Helpers for styled text: colouring a whole string, trimming white space off a Spanned, and
 * swapping its link spans for CustomUrlSpan so that taps go to a listener instead of opening the
 * link. replaceAll works on a copy, and CustomUrlSpanConverter carries the one listener that every
 * new span shares.
 */
package com.jacobsmedia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

public final class RichTextUtils {
    private RichTextUtils() {
    }

    public static CharSequence stringWithColor(String text, int color) {
        SpannableString result = new SpannableString(text);
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps it from spreading to text
        // inserted at either end.
        result.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Drops leading and trailing white space (Html.fromHtml ends paragraphs with blank lines),
     * keeping the spans.
     */
    public static CharSequence trim(Spanned text) {
        int start = 0;
        int end = text.length();
        // Both loops stop when start meets end, so empty or all-white-space text gives an empty
        // sequence. Example: "\n Hi \n" ends with start 2 and end 4, which is "Hi".
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        // subSequence of a Spanned keeps the spans that overlap the range, clipped to it.
        return text.subSequence(start, end);
    }

    /**
     * Copies the text with every span of the given type swapped for the converter's span, over
     * the same range and with the same flags.
     */
    public static CharSequence replaceAll(Spanned original, Class<? extends URLSpan> type, CustomUrlSpanConverter converter) {
        // The copy is made first so the original stays unchanged and spans can be removed and
        // added while looping over the array returned by getSpans.
        SpannableString result = new SpannableString(original);
        // getSpans also matches subclasses, so passing URLSpan.class replaces spans that are
        // already CustomUrlSpan as well.
        for (URLSpan span : result.getSpans(0, result.length(), type)) {
            int start = result.getSpanStart(span);
            int end = result.getSpanEnd(span);
            int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(converter.convert(span), start, end, flags);
        }
        return result;
    }

    /**
     * A link that hands its URL to a listener instead of opening it.
     */
    public static class CustomUrlSpan extends URLSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(View widget, String url);
        }

        private final OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            super(url);
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            _listener.onClick(widget, getURL());
        }
    }

    public static class CustomUrlSpanConverter {
        private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

        public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
            _listener = listener;
        }

        public CustomUrlSpan convert(URLSpan span) {
            // Only the URL carries over; any other state of the old span is dropped.
            return new CustomUrlSpan(span.getURL(), _listener);
        }
    }
}
