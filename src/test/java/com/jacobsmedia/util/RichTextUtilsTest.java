package com.jacobsmedia.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.quavaren.stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RichTextUtilsTest {

    @Test
    public void replaceAllKeepsTextAndUrlAndSendsTapsToTheListener() {
        SpannableString post = new SpannableString("See the photos here.");
        post.setSpan(new URLSpan("https://example.org/photos"), 15, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String[] tapped = {null};

        Spanned result = (Spanned) RichTextUtils.replaceAll(post, URLSpan.class,
                new RichTextUtils.CustomUrlSpanConverter((widget, url) -> tapped[0] = url));

        assertEquals("See the photos here.", result.toString());
        URLSpan[] spans = result.getSpans(0, result.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals(RichTextUtils.CustomUrlSpan.class, spans[0].getClass());
        assertEquals(15, result.getSpanStart(spans[0]));
        assertEquals(19, result.getSpanEnd(spans[0]));
        spans[0].onClick(null);
        assertEquals("https://example.org/photos", tapped[0]);
    }
}
