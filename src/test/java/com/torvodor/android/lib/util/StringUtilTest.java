/*
 * Checks StringUtil's e-mail and URL checks, its domain extraction and its blank test against
 * fixed inputs.
 */
package com.torvodor.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void emailCheck() {
        assertTrue(StringUtil.validateEmail("jane_doe+news@mail.example.com"));
        // A domain without a dot is rejected, and so is a space in the local part; a plus sign and
        // an underscore are accepted.
        assertFalse(StringUtil.validateEmail("jane@mail"));
        assertFalse(StringUtil.validateEmail("jane doe@mail.example"));
    }

    @Test
    public void urlCheck() {
        assertTrue(StringUtil.validateUrl("https://news.example/a?b=c"));
        assertTrue(StringUtil.validateUrl("about:blank"));
        assertTrue(StringUtil.validateUrl("intent://scan"));
        assertFalse(StringUtil.validateUrl("news.example"));
        assertFalse(StringUtil.validateUrl("a"));
    }

    @Test
    public void domainOfAUrl() {
        assertEquals("news.example", StringUtil.parseDomain("http://www.news.example/path"));
        assertEquals("bbc.co.uk", StringUtil.parseDomain("https://bbc.co.uk/news"));
        assertEquals("m.site.example", StringUtil.parseDomain("http://a.m.site.example/"));
        // A string of only whitespace counts as empty.
        assertTrue(StringUtil.isEmpty("  "));
    }
}
