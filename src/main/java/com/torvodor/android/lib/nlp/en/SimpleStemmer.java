package com.torvodor.android.lib.nlp.en;

import com.torvodor.android.lib.nlp.Stemmer;

import java.util.Locale;

/**
 * A light English stemmer that only strips plural -s/-es and verb -ed/-ing endings, so that the
 * result is usually a dictionary word: flies gives fly, ties tie, boxes box, cats cat, carried
 * carry, stopped stop, walking walk, carved carve, used use, moving move. The word is lower-cased
 * first; words of three letters or fewer are left as they are.
 */
public class SimpleStemmer implements Stemmer {

    @Override
    public CharSequence stem(CharSequence s) {
        String word = s.toString().toLowerCase(Locale.ENGLISH);
        if (word.length() <= 3) {
            return word;
        }

        // Tested before the plain -s and -ed rules, which would give flie and carri.
        if (word.endsWith("ies") || word.endsWith("ied")) {
            // ties and died keep their e; flies and carried end in y
            if (word.length() == 4) {
                return word.substring(0, 3);
            }
            return word.substring(0, word.length() - 3) + "y";
        }
        // Only "es" goes: classes → class, churches → church, boxes → box.
        if (word.endsWith("sses") || word.endsWith("xes") || word.endsWith("zes")
                || word.endsWith("ches") || word.endsWith("shes")) {
            return word.substring(0, word.length() - 2);
        }
        // Words ending in ss, us or is are left alone: class, virus, axis.
        if (word.endsWith("s") && !word.endsWith("ss") && !word.endsWith("us") && !word.endsWith("is")) {
            return word.substring(0, word.length() - 1);
        }
        // Words ending in eed are left whole: agreed, feed.
        if (word.endsWith("ed") && !word.endsWith("eed")) {
            return stripVerbEnding(word, 2);
        }
        if (word.endsWith("ing")) {
            return stripVerbEnding(word, 3);
        }
        return word;
    }

    /**
     * Takes off the ending if what is left has a vowel, and undoubles a final double consonant
     * other than ll, ss and zz (stopped gives stop). Else an e-final verb gets its e back: a stem
     * that ends in v (carv) or in its only vowel and a consonant other than w and x (us, mov).
     */
    private String stripVerbEnding(String word, int length) {
        String stem = word.substring(0, word.length() - length);
        // With no vowel left, the ending belongs to the word: shed and sing stay. y counts as a
        // vowel, so trying → try.
        if (!hasVowel(stem)) {
            return word;
        }
        int last = stem.length() - 1;
        char ch = stem.charAt(last);
        // last > 0 keeps last - 1 in range.
        if (last > 0 && ch == stem.charAt(last - 1) && !isVowel(ch) && ch != 'l' && ch != 's' && ch != 'z') {
            return stem.substring(0, last);
        }
        // hoped → hope (hopped → hop was handled above); showing → show and boxing → box because w
        // and x are excluded.
        if (ch == 'v' || (last > 0 && isVowel(stem.charAt(last - 1)) && !hasVowel(stem.substring(0, last - 1))
                && !isVowel(ch) && ch != 'w' && ch != 'x')) {
            return stem + "e";
        }
        return stem;
    }

    private boolean hasVowel(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (isVowel(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isVowel(char ch) {
        return ch == 'a' || ch == 'e' || ch == 'i' || ch == 'o' || ch == 'u' || ch == 'y';
    }
}
