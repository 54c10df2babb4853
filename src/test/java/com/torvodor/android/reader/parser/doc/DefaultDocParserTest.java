/*
 * Tests for DefaultDocParser. A parser from DocParserFactory keeps only the inner HTML of the
 * full-art element, appendIdiomTag() tags the parts of an idiom read from a RegexDictionary file,
 * and a page without full-art fails with a ParseException.
 */
package com.torvodor.android.reader.parser.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvodor.android.lib.nlp.RegexDictionary;
import com.torvodor.android.reader.model.SmartDocument;
import com.torvodor.android.reader.parser.ParseException;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DefaultDocParserTest {

    /**
     * Wraps the HTML in a SmartDocument with only its HTML set.
     */
    private static SmartDocument page(String html) {
        SmartDocument doc = new SmartDocument();
        doc.setHtml(html);
        return doc;
    }

    @Test
    public void takesTheContentOfTheFullArticle() throws Exception {
        SmartDocument doc = DocParserFactory.getParser("1001").parse(
                page("<div class='nav'>menu</div><div class='full-art'>Hello <b>world</b></div>"));

        assertTrue(doc.isParseCompleted());
        // SmartDocument has no getter for it: nothing in the app reads the content yet.
        Field content = SmartDocument.class.getDeclaredField("contentHtml");
        // The test depends on the private field's name contentHtml.
        content.setAccessible(true);
        assertEquals("Hello <b>world</b>", content.get(doc));
    }

    @Test
    public void anIdiomIsTaggedWhereItsPartsAreAndItsOtherWordsStay() throws Exception {
        File dic = File.createTempFile("idioms", ".dic");
        // Each idiom line is followed by a tab-indented pattern; parentheses mark the part that
        // gets the link, so in the expected output only "front" is wrapped, and "as well as", with
        // no parentheses, stays plain.
        Files.write(dic.toPath(), ("in front of\n\tin (front) of\nas well as\n\tas well as\n")
                .getBytes(StandardCharsets.UTF_8));
        // Registered under the same language and name that getInstance() reads below.
        RegexDictionary.init("en", "idioms-parts", dic.getAbsolutePath());

        String tagged = new DefaultDocParser(RegexDictionary.getInstance("en", "idioms-parts"))
                .appendIdiomTag("Wait in front of the hall as well as inside.");
        // The link searches for the whole idiom "in front of", though only "front" carries it.
        assertEquals("Wait in <a href=\"javascript:searchDictionary('in front of');\" class='tag-idiom'>front</a>"
                + " of the hall as well as inside.", tagged);
    }

    @Test
    public void aPageWithoutTheArticleFails() {
        try {
            // The page has class 'art', not 'full-art', so fail() is reached only if no exception
            // is thrown.
            new DefaultDocParser().parse(page("<div class='art'>Hello</div>"));
            fail();
        } catch (ParseException e) {
            assertEquals("Content element[full-art] was not found!", e.getMessage());
        }
    }
}
