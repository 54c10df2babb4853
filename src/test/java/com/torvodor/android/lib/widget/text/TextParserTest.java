/*
 * Checks that TextParser.parseText turns marked-up text into ClickableTextView tokens: punctuation
 * is split off and flagged, tag ids are attached, and sentence edges are marked.
 */
package com.torvodor.android.lib.widget.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextParserTest {

    /**
     * Reduces tokens to their text so that whole lists can be compared directly.
     */
    private static List<String> words(List<ClickableTextView.Token> tokens) {
        List<String> words = new ArrayList<>();
        for (ClickableTextView.Token t : tokens) words.add(t.getToken());
        return words;
    }

    @Test
    public void symbolsAreSplitFromWords() {
        List<ClickableTextView.Token> tokens = TextParser.parseText("Well, (she said) yes!");
        assertEquals(List.of("Well", ",", "(", "she", "said", ")", "yes", "!"), words(tokens));
        // The comma closes the word before it and the opening parenthesis opens the next, hence
        // END_SYMBOL and START_SYMBOL.
        assertTrue(tokens.get(1).containsAttribute("END_SYMBOL"));
        assertTrue(tokens.get(2).containsAttribute("START_SYMBOL"));
    }

    @Test
    public void linkTagsCarryTheirIdOverOneOrMoreWords() {
        List<ClickableTextView.Token> tokens = TextParser.parseText("a <t:42>look</t> and <t:7>give up</t> now");
        // Tags produce no tokens of their own, and the text inside a tag becomes one token even
        // when it contains a space, so "give up" stays whole.
        assertEquals(List.of("a", "look", "and", "give up", "now"), words(tokens));
        assertEquals("42", tokens.get(1).getAttribute(ClickableTextView.ATTR_KEY_TAG_ID));
        assertEquals("7", tokens.get(3).getAttribute(ClickableTextView.ATTR_KEY_TAG_ID));
    }

    @Test
    public void sentenceTagsMarkTheEdges() {
        List<ClickableTextView.Token> tokens = TextParser.parseText("<s>Hello there</s>");
        assertEquals(List.of("Hello", "there"), words(tokens));
        // The sentence tags add no tokens; they only mark the first word and the last.
        assertTrue(tokens.get(0).containsAttribute("START_OF_SENTENCE"));
        assertTrue(tokens.get(1).containsAttribute("END_OF_SENTENCE"));
    }
}
