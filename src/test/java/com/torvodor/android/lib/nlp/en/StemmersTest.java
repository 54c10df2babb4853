/*
 * Checks PorterStemmer and SimpleStemmer on pairs of words and their expected stems.
 */
package com.torvodor.android.lib.nlp.en;

import static org.junit.Assert.assertEquals;

import com.torvodor.android.lib.nlp.Stemmer;

import org.junit.Test;

public class StemmersTest {

    /**
     * Arguments alternate word and expected stem, so their count must be even; each word also
     * serves as the failure message.
     */
    private static void assertStems(Stemmer stemmer, String... wordThenStem) {
        for (int i = 0; i < wordThenStem.length; i += 2) {
            assertEquals(wordThenStem[i], wordThenStem[i + 1], stemmer.stem(wordThenStem[i]).toString());
        }
    }

    @Test
    public void stemEnglishWords() {
        // Porter output is lowercased and need not be a real word, such as "poni" for "ponies";
        // SimpleStemmer below gives real forms such as "fly" and "carve".
        assertStems(new PorterStemmer(), "caresses", "caress", "ponies", "poni", "Hopping", "hop",
                "relational", "relat", "generalization", "gener", "agreed", "agre", "sky", "sky");
        assertStems(new SimpleStemmer(), "flies", "fly", "ties", "tie", "boxes", "box", "Cats", "cat",
                "stopped", "stop", "walking", "walk", "bus", "bus", "sing", "sing",
                "carried", "carry", "carved", "carve", "used", "use", "moving", "move", "rained", "rain");
    }
}
