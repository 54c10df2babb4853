/*
 * Feeds each site-specific parser a minimal HTML fragment holding the classes and ids it reads. It
 * then checks the headword, pronunciation and definition written into the Vocabulary. parse() sets
 * the searched word first, then asks DicParserFactory for the parser by site id; assertParsed
 * compares the three fields. Pronunciations are expected as a JSON object keyed by region or
 * language, such as US, UK, US-UK, ZH-CN or JA.
 */
package com.torvodor.android.reader.parser.dic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvodor.android.reader.model.Vocabulary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each parser that DicParserFactory hands out, on a small page in the shape it selects, as
 * DictionarySearchView.onPageLoaded calls it: a vocabulary holding the searched word.
 */
@RunWith(RobolectricTestRunner.class)
public class DicParsersTest {

    /**
     * For a site id the factory doesn't know, getParser gives null and this call throws a
     * NullPointerException. The unknown case is therefore checked on the factory directly.
     */
    private static Vocabulary parse(String siteId, String search, String html) throws Exception {
        Vocabulary vocabulary = new Vocabulary();
        vocabulary.setWord(search);
        return DicParserFactory.getParser(siteId).parse(vocabulary, html);
    }

    /**
     * Null stands for a field the parser is expected to leave unset.
     */
    private static void assertParsed(Vocabulary v, String headword, String pronunciation, String definition) {
        assertEquals(headword, v.getHeadword());
        assertEquals(pronunciation, v.getPronunciation());
        assertEquals(definition, v.getDefinition());
    }

    @Test
    public void naverEnKo() throws Exception {
        // The searched form, apples, differs from the page's headword, apple, so a passing
        // headword must come from the page.
        Vocabulary v = parse("en-ko-naver", "apples", "<div class='entry_search_word top'><strong class='target'>apple</strong>"
                + "<div class='pronun_wrap'><div class='pronun_area'><em class='speech'>미</em><span class='pronun'>[ǽpl]</span></div>"
                + "<div class='pronun_area'><em class='speech'>영</em><span class='pronun'>[ǽpəl]</span></div></div>"
                + "<ul class='desc_lst'><li><p class='desc'>사과</p></li><li><p class='desc'>사과나무</p></li></ul></div>");
        // The area labelled 미 holds ǽpl and becomes US; the one labelled 영 holds ǽpəl and becomes
        // UK. The two desc items are numbered and joined with a space.
        assertParsed(v, "apple", "{\"UK\":\"ǽpəl\",\"US\":\"ǽpl\"}", "1. 사과 2. 사과나무");
    }

    @Test
    public void weblioEnJa() throws Exception {
        Vocabulary v = parse("en-ja-weblio", "apples", "<div id='content'><div class='division2'><div class='subDivision'>"
                + "<h3 class='ttl1'>apple</h3><div class='Kejje'><b class='KejjeHt'>/ǽpl/｜/ǽpəl/</b>"
                + "<dt><h4 class='ttl2'><span class='txtBox1'>【名詞】</span></h4>りんご</dt></div></div></div></div>");
        // The text /ǽpl/｜/ǽpəl/ splits at the full-width bar: the first part goes to US and the
        // second to UK. The 【名詞】 label turns into [名詞] ahead of the sense.
        assertParsed(v, "apple", "{\"UK\":\"ǽpəl\",\"US\":\"ǽpl\"}", "[名詞]りんご");
    }

    @Test
    public void icibaEnZh() throws Exception {
        // The 英 and 美 prefixes and the square brackets are dropped from both pronunciations. The
        // table row's cells are joined with a space, giving "n. 书".
        Vocabulary v = parse("en-zh-CN-iciba", "book", "<div class='word-voice'><span class='English'>英 [bʊk]</span>"
                + "<span class='American'>美 [bʊk]</span></div>"
                + "<table class='word-translate'><tr><td>n.</td><td>书</td></tr></table>");
        // This parser never sets a headword; save() then takes the word.
        assertParsed(v, null, "{\"UK\":\"bʊk\",\"US\":\"bʊk\"}", "n. 书");
    }

    @Test
    public void cambridgeEnZhTw() throws Exception {
        Vocabulary v = parse("en-zh-TW-cambridge", "cats", "<h2 class='di-title'>cat</h2><span class='pron'>/kæt/</span>"
                + "<div class='sense-block'><span class='sense-body'><div class='def-block'><span class='def-body'>"
                + "<span class='trans'>貓</span></span></div></span></div>");
        // A single /kæt/ with no region label is filed under US-UK.
        assertParsed(v, "cat", "{\"US-UK\":\"kæt\"}", "貓");
        // The searched word, cats, is kept even though the headword becomes cat.
        assertEquals("cats", v.getWord());
    }

    @Test
    public void wordReferenceEnEn() throws Exception {
        Vocabulary v = parse("en-en-wordreference", "runs", "<div id='centercolumn'><div id='article'><div class='superentry'>"
                + "<div class='entry'><span class='hwblk'><strong class='hw'>run</strong>"
                + "<span class='prongrp'><span class='pron'>/rʌn/</span></span></span>"
                + "<span class='gramcat'><span class='subjarea'>v.</span><ol class='senses'>"
                + "<li class='sense'><span class='definition'>to go quickly on foot</span></li></ol></span></div></div></div></div>");
        // The grammatical category is bracketed and each sense numbered, giving [v.]1. The only
        // pronunciation goes under UK.
        assertParsed(v, "run", "{\"UK\":\"rʌn\"}", "[v.]1. to go quickly on foot");
    }

    @Test
    public void wordReferenceBilingual() throws Exception {
        Vocabulary v = parse("en-fr-wordreference", "house", "<div id='centercolumn'><div id='articleHead'>"
                + "<h3 class='headerWord'>house</h3><span id='pronWR'>/haʊs/</span></div></div>"
                + "<div id='articleWRD'><table class='WRD'>"
                + "<tr class='wrtopsection'><td title='Principal Translations'></td></tr>"
                + "<tr id='enfr:1' class='even'><td class='FrWrd'><strong>house</strong> <em class='POS2'>n</em></td>"
                + "<td>(home)</td><td class='ToWrd'>maison <em>nf</em></td></tr>"
                + "<tr class='wrtopsection'><td title='Additional Translations'></td></tr>"
                + "<tr id='enfr:2' class='odd'><td class='FrWrd'><strong>house</strong> <em class='POS2'>vtr</em></td>"
                + "<td class='ToWrd'>loger</td></tr></table></div>");
        // Only the row under Principal Translations is used: its part of speech n in brackets,
        // then the ToWrd text without the trailing nf. The (home) cell and the vtr row under
        // Additional Translations are left out. The pronWR text goes under US.
        assertParsed(v, "house", "{\"US\":\"haʊs\"}", "[n]maison");
    }

    @Test
    public void naverZhKo() throws Exception {
        Vocabulary v = parse("zh-CN-ko-naver", "价", "<ul class='word_lstw'><li class='word_lst'><a href='#'>"
                + "<span class='word_w2'>价</span><span class='word_r2'>[jià]</span></a>"
                + "<ol class='word_o'><li class='word_o_lst'>값</li><li class='word_o_lst'>가격</li></ol></li></ul>");
        // The pinyin in word_r2 goes under ZH-CN, and the word_o_lst items are joined by spaces
        // without numbers.
        assertParsed(v, "价", "{\"ZH-CN\":\"jià\"}", "값 가격");
    }

    @Test
    public void naverJaKo() throws Exception {
        Vocabulary v = parse("ja-ko-naver", "猫", "<div class='srch_box'><div class='srch_top'><p class='entry'>"
                + "<a href='#'><span class='jp'>ねこ</span></a><span class='sw'>[猫]</span></p></div>"
                                + "<ol class='lst'><li class='inner_lst'>고양이</li></ol></div>");
        // The kana reading ねこ becomes the pronunciation under JA.
        assertParsed(v, "猫", "{\"JA\":\"ねこ\"}", "고양이");
    }

    @Test
    public void googleTranslate() throws Exception {
        Vocabulary v = parse("google-translate", "chien", "<div class='page'><div class='source-input'>"
                + "<div id='input-wrap'><textarea>chien</textarea></div><div class='transliteration-source'>ʃjɛ̃</div></div>"
                + "<div class='cllist'><div class='result-dict-wrapper'>"
                + "<div class='result'><div class='text-wrap'><div class='translation'>dog</div></div></div>"
                + "<div class='dictionary'><div class='pos'>noun<div class='term'>dog</div><div class='term'>hound</div></div></div>"
                + "</div></div></div>");
        // The translation line comes first, then each dictionary part of speech in brackets with
        // its terms joined by commas. The transliteration goes under US-UK.
        assertParsed(v, "chien", "{\"US-UK\":\"ʃjɛ̃\"}", "dog [noun]dog, hound");
    }

    @Test
    public void unknownSiteHasNoParser() {
        // An id outside the factory's known sites gives null, not a default parser.
        assertNull(DicParserFactory.getParser("fr-de-unknown"));
    }
}
