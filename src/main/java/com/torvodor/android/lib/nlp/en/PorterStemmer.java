package com.torvodor.android.lib.nlp.en;

import com.torvodor.android.lib.nlp.Stemmer;

import java.util.Locale;

/**
 * The Porter stemming algorithm for English (M.F. Porter, 1980, "An algorithm for suffix
 * stripping"). The word is lower-cased first. Stems need not be words: "relational" gives "relat".
 */
public class PorterStemmer implements Stemmer {

    /** The word being stemmed; b[0..k] is the current stem. */
    private char[] b;
    /**
     * b, k and j are shared by every step, so one instance must not stem on two threads at once.
     */
    private int k;
    /** End of the stem before the suffix that ends() last matched. */
    private int j;

    @Override
    public CharSequence stem(CharSequence s) {
        // Locale.ENGLISH keeps the case mapping fixed; in a Turkish locale "I" would not lower to
        // "i".
        String word = s.toString().toLowerCase(Locale.ENGLISH);
        // Words of one or two letters come back only lower-cased.
        if (word.length() <= 2) {
            return word;
        }
        b = word.toCharArray();
        k = b.length - 1;
        step1ab();
        // step2 and step4 read b[k-1], so they need at least two letters left; step1ab can cut the
        // word to one, e.g. "aed" gives "a".
        if (k > 0) {
            step1c();
            step2();
            step3();
            step4();
            step5();
        }
        return new String(b, 0, k + 1);
    }

    /** True if b[i] is a consonant: not a, e, i, o, u, and not a y after a consonant. */
    private boolean cons(int i) {
        switch (b[i]) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
                return false;
            case 'y':
                // In "toy" the y follows a vowel and counts as a consonant; in "by" it follows a
                // consonant and counts as a vowel.
                return i == 0 || !cons(i - 1);
            default:
                return true;
        }
    }

    /**
     * The measure m of b[0..j]: the n in [C](VC){n}[V], where C is a run of consonants and V a run
     * of vowels.
     */
    private int m() {
        // Reads b[0..j], not b[0..k], so callers set j first. E.g. "tr" and "tree" give 0,
        // "trouble" and "oats" give 1, "troubles" and "private" give 2.
        int n = 0;
        int i = 0;
        while (true) {
            if (i > j) {
                return n;
            }
            if (!cons(i)) {
                break;
            }
            i++;
        }
        i++;
        while (true) {
            while (true) {
                if (i > j) {
                    return n;
                }
                if (cons(i)) {
                    break;
                }
                i++;
            }
            i++;
            // A vowel run followed by a consonant completes one VC pair.
            n++;
            while (true) {
                if (i > j) {
                    return n;
                }
                if (!cons(i)) {
                    break;
                }
                i++;
            }
            i++;
        }
    }

    /** True if b[0..j] contains a vowel. */
    private boolean vowelInStem() {
        for (int i = 0; i <= j; i++) {
            if (!cons(i)) {
                return true;
            }
        }
        return false;
    }

    /** True if b[i-1..i] is a double consonant. */
    private boolean doubleC(int i) {
        // i >= 1 keeps b[i-1] in range; "ll" and "tt" count, "ee" does not.
        return i >= 1 && b[i] == b[i - 1] && cons(i);
    }

    /**
     * True if b[i-2..i] is consonant-vowel-consonant and the last consonant is not w, x or y, as
     * in hop or cav(e), which marks a short word that lost an e.
     */
    private boolean cvc(int i) {
        // "hop" is cvc; "how" is not (final w), and neither is "hoop". i < 2 keeps b[i-2] in
        // range.
        if (i < 2 || !cons(i) || cons(i - 1) || !cons(i - 2)) {
            return false;
        }
        char ch = b[i];
        return ch != 'w' && ch != 'x' && ch != 'y';
    }

    /** True if b[0..k] ends with s; then j marks the end of the stem before it. */
    private boolean ends(String s) {
        int length = s.length();
        // Negative when s is longer than the stem, e.g. ends("ational") on "rat".
        int offset = k - length + 1;
        if (offset < 0) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (b[offset + i] != s.charAt(i)) {
                return false;
            }
        }
        // Set only on a match; a failed test leaves j as it was. j is -1 when s is the whole word.
        j = k - length;
        return true;
    }

    /** Replaces b[j+1..k] with s. No rule makes the word longer than it came in. */
    private void setTo(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            // Writes over b in place; b is never reallocated.
            b[j + 1 + i] = s.charAt(i);
        }
        // E.g. "ponies": ends("ies") leaves j = 2, setTo("i") gives k = 3 and the stem "poni".
        k = j + length;
    }

    /** Replaces the matched suffix with s if the stem's measure is above 0. */
    private void r(String s) {
        // m() measures b[0..j], the stem before the suffix that ends() just matched; if the test
        // fails, the suffix stays on.
        if (m() > 0) {
            setTo(s);
        }
    }

    /** Plurals and -ed or -ing: caresses, ponies, cats, feed, agreed, plastered, motoring, hopping. */
    private void step1ab() {
        if (b[k] == 's') {
            // sses loses "es" (caresses → caress); a final "ss" stays (caress); any other final s
            // drops (cats → cat). b[k-1] exists because the word has at least three letters.
            if (ends("sses")) {
                k -= 2;
            } else if (ends("ies")) {
                setTo("i");
            } else if (b[k - 1] != 's') {
                k--;
            }
        }
        // eed is cut to "ee" only when the part before it has m > 0: agreed → agree, while feed
        // stays.
        if (ends("eed")) {
            if (m() > 0) {
                k--;
            }
        } else if ((ends("ed") || ends("ing")) && vowelInStem()) {
            // Drops the ending; the checks below may then restore an e or undouble a consonant.
            k = j;
            // conflated → conflate, troubled → trouble, sized → size.
            if (ends("at")) {
                setTo("ate");
            } else if (ends("bl")) {
                setTo("ble");
            } else if (ends("iz")) {
                setTo("ize");
            } else if (doubleC(k)) {
                k--;
                char ch = b[k];
                if (ch == 'l' || ch == 's' || ch == 'z') {
                    k++;
                }
            } else {
                // filing → fil has m 1 and is cvc, so it becomes file.
                j = k;
                if (m() == 1 && cvc(k)) {
                    setTo("e");
                }
            }
        }
    }

    /** Terminal y to i when the stem has a vowel: happy gives happi. */
    private void step1c() {
        // sky stays, having no vowel before its y; happy → happi.
        if (ends("y") && vowelInStem()) {
            b[k] = 'i';
        }
    }

    /** Double suffixes to single ones when m() > 0: -ization to -ize, -ational to -ate. */
    private void step2() {
        // Switches on the second-to-last letter to try only suffixes that could match. The first
        // suffix that matches ends the case even when r() leaves it on, so no shorter suffix is
        // tried.
        switch (b[k - 1]) {
            case 'a':
                // ational is tested before tional: relational → relate, while conditional →
                // condition.
                if (ends("ational")) { r("ate"); break; }
                if (ends("tional")) { r("tion"); break; }
                break;
            case 'c':
                if (ends("enci")) { r("ence"); break; }
                if (ends("anci")) { r("ance"); break; }
                break;
            case 'e':
                if (ends("izer")) { r("ize"); break; }
                break;
            case 'l':
                if (ends("bli")) { r("ble"); break; }
                if (ends("alli")) { r("al"); break; }
                if (ends("entli")) { r("ent"); break; }
                if (ends("eli")) { r("e"); break; }
                if (ends("ousli")) { r("ous"); break; }
                break;
            case 'o':
                if (ends("ization")) { r("ize"); break; }
                if (ends("ation")) { r("ate"); break; }
                if (ends("ator")) { r("ate"); break; }
                break;
            case 's':
                if (ends("alism")) { r("al"); break; }
                if (ends("iveness")) { r("ive"); break; }
                if (ends("fulness")) { r("ful"); break; }
                if (ends("ousness")) { r("ous"); break; }
                break;
            case 't':
                if (ends("aliti")) { r("al"); break; }
                if (ends("iviti")) { r("ive"); break; }
                if (ends("biliti")) { r("ble"); break; }
                break;
            case 'g':
                if (ends("logi")) { r("log"); break; }
                break;
            default:
                break;
        }
    }

    /** -ic-, -full, -ness and the like, when m() > 0. */
    private void step3() {
        // Switches on the last letter. ative, ful and ness are dropped outright: hopeful → hope,
        // goodness → good.
        switch (b[k]) {
            case 'e':
                if (ends("icate")) { r("ic"); break; }
                if (ends("ative")) { r(""); break; }
                if (ends("alize")) { r("al"); break; }
                break;
            case 'i':
                if (ends("iciti")) { r("ic"); break; }
                break;
            case 'l':
                if (ends("ical")) { r("ic"); break; }
                if (ends("ful")) { r(""); break; }
                break;
            case 's':
                if (ends("ness")) { r(""); break; }
                break;
            default:
                break;
        }
    }

    /** Takes off -ant, -ence and the like when m() > 1. */
    private void step4() {
        // A case breaks out of the switch when a suffix matched and returns when none did; only a
        // break reaches the m() > 1 test, which then cuts the word back to j.
        switch (b[k - 1]) {
            case 'a':
                if (ends("al")) break;
                return;
            case 'c':
                if (ends("ance")) break;
                if (ends("ence")) break;
                return;
            case 'e':
                if (ends("er")) break;
                return;
            case 'i':
                if (ends("ic")) break;
                return;
            case 'l':
                if (ends("able")) break;
                if (ends("ible")) break;
                return;
            case 'n':
                if (ends("ant")) break;
                // ement, ment, ent in that order so that j marks the longest match: replacement →
                // replac.
                if (ends("ement")) break;
                if (ends("ment")) break;
                if (ends("ent")) break;
                return;
            case 'o':
                // j >= 0 guards b[j] when the word is just "ion". adoption → adopt, while onion
                // keeps its ion.
                if (ends("ion") && j >= 0 && (b[j] == 's' || b[j] == 't')) break;
                if (ends("ou")) break;
                return;
            case 's':
                if (ends("ism")) break;
                return;
            case 't':
                if (ends("ate")) break;
                if (ends("iti")) break;
                return;
            case 'u':
                if (ends("ous")) break;
                return;
            case 'v':
                if (ends("ive")) break;
                return;
            case 'z':
                if (ends("ize")) break;
                return;
            default:
                return;
        }
        // allowance → allow (m 2); a stem of measure 1 keeps its suffix.
        if (m() > 1) {
            k = j;
        }
    }

    /** Takes off a final -e when m() > 1 (or m() == 1 and not cvc), and -ll to -l when m() > 1. */
    private void step5() {
        // m() must measure the whole word. probate → probat (m 2); rate stays (m 1, "rat" is cvc);
        // cease → ceas (m 1, not cvc).
        j = k;
        if (b[k] == 'e') {
            int a = m();
            if (a > 1 || a == 1 && !cvc(k - 1)) {
                k--;
            }
        }
        // controll → control; roll keeps its ll (m 1).
        if (b[k] == 'l' && doubleC(k) && m() > 1) {
            k--;
        }
    }
}
