/*
 * Maps a dictionary site id string to a new parser instance by testing known ids in order. An
 * unknown id falls through every branch and yields null, so callers must check the result.
 */
package com.torvodor.android.reader.parser.dic;

import com.torvodor.android.reader.parser.dic.cambridge.v1.CambridgeDicParser;
import com.torvodor.android.reader.parser.dic.google.v1.GoogleTranslateDicParser;
import com.torvodor.android.reader.parser.dic.iciba.v2.IcibaEnZhDicParser;
import com.torvodor.android.reader.parser.dic.naver.v1.NaverJaKoDicParser;
import com.torvodor.android.reader.parser.dic.naver.v1.NaverZhCnKoDicParser;
import com.torvodor.android.reader.parser.dic.naver.v2.NaverEnKoDicParser;
import com.torvodor.android.reader.parser.dic.weblio.v1.WeblioEnJaDicParser;
import com.torvodor.android.reader.parser.dic.wordreference.v1.WordReferenceDicParser;
import com.torvodor.android.reader.parser.dic.wordreference.v1.WordReferenceEnEnDicParser;

public class DicParserFactory {

    public static DicParser getParser(String dicSiteId) {

        // Stays null when no branch matches.
        DicParser parser = null;

        // A null dicSiteId throws NullPointerException here, because equals is called on it.
        if (dicSiteId.equals("en-ko-naver")) {
            parser = new NaverEnKoDicParser();
        } else if (dicSiteId.equals("en-ja-weblio")) {
            parser = new WeblioEnJaDicParser();
        } else if (dicSiteId.equals("en-zh-CN-iciba") || dicSiteId.equals("en-zh-TW-iciba")
                || dicSiteId.equals("en-zh-HK-iciba") || dicSiteId.equals("en-zh-iciba")) {
            // Four iciba ids, including the one with no region, share one parser.
            parser = new IcibaEnZhDicParser();
        } else if (dicSiteId.equals("en-zh-TW-cambridge")) {
            parser = new CambridgeDicParser();
        } else if (dicSiteId.equals("en-en-wordreference")) {
            parser = new WordReferenceEnEnDicParser();
        } else if (dicSiteId.contains("wordreference")) {
            parser = new WordReferenceDicParser();
        } else if (dicSiteId.equals("zh-CN-ko-naver")) {
            parser = new NaverZhCnKoDicParser();
        } else if (dicSiteId.equals("zh-TW-ko-naver")) {
            // The zh-TW id reuses the zh-CN parser.
            parser = new NaverZhCnKoDicParser();
        } else if (dicSiteId.equals("ja-ko-naver")) {
            parser = new NaverJaKoDicParser();
        } else if (dicSiteId.equals("google-translate")) {
            parser = new GoogleTranslateDicParser();
        }

        return parser;
    }
}
