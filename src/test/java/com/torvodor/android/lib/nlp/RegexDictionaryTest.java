/*
 * Writes a small idiom dictionary to a temporary file, loads it under a language and a name, and
 * checks counts, match order and pattern hits on one sentence.
 */
package com.torvodor.android.lib.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class RegexDictionaryTest {

    @Test
    public void idiomsAreMatchedInTextOrder() throws Exception {
        File dic = File.createTempFile("idioms", ".dic");
        // Each entry is a name line followed by a tab-indented regex; the lazy .*? lets "not only
        // ... but also" span the words between its two parts.
        Files.write(dic.toPath(), ("# idioms\n@EMBRACE_WORD_BOUNDARY=true\n"
                + "not only ... but also\n\tnot only .*? but also\n"
                + "as well as\n\tas well as\n"
                + "in spite of\n\tin spite of\n").getBytes(StandardCharsets.UTF_8));
        RegexDictionary.init("en", "idioms-test", dic.getAbsolutePath());
        RegexDictionary idioms = RegexDictionary.getInstance("en", "idioms-test");

        String text = "It was fast as well as cheap, not only for us but also for them, as well as others.";
        Map<String, Double> counts = idioms.getCounts(text);
        // "as well as" occurs twice and "in spite of" never, so "in spite of" gets no key at all
        // rather than a zero count.
        assertEquals(Double.valueOf(2), counts.get("as well as"));
        assertEquals(Double.valueOf(1), counts.get("not only ... but also"));
        assertTrue(!counts.containsKey("in spite of"));

        ArrayList<String> keys = new ArrayList<>(idioms.match(text).keySet());
        // Match keys are the name, start and end joined by tabs. The first "as well as" begins at
        // index 12 and ends before index 22, and it comes first because it starts earliest in the
        // text.
        assertEquals("as well as\t12\t22", keys.get(0));
        assertTrue(keys.get(1).startsWith("not only ... but also\t"));
        // Two distinct patterns matched, although the sentence holds three matches.
        assertEquals(2, idioms.matchPatterns(text).size());
    }
}
