/*
 * Reads each pinned entry from public.xml with a regex and checks, through Robolectric's
 * resources, that its id resolves to the same type and name.
 */
package com.quavaren.intown;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.quavaren.stubs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The decompiled code wrote some resource ids as numbers: each must name the resource public.xml pins there. */
@RunWith(AppTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void everyPinnedIdResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The path is relative to the working directory, so the test has to run from the module
        // root.
        String publicXml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        // Only self-closing entries with type, name and id in exactly this order match; an entry
        // written in any other way is skipped.
        Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"/>").matcher(publicXml);
        while (m.find()) {
            // The value is parsed as a long and then cast, so ids at or above 0x80000000 don't
            // throw. Example: 0x7f0d0012 gives 2131558418.
            int id = (int) Long.parseLong(m.group(3), 16);
            // Comparing "type/name" strings makes a failure message show both the expected and the
            // actual resource.
            assertEquals(m.group(1) + "/" + m.group(2), res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
