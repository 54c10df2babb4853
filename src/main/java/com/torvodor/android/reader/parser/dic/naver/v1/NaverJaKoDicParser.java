/*
 * Fills a Vocabulary from a result page, reading from div.srch_box. parse compares the page
 * headword from parseWord with the searched word. On a mismatch it keeps the searched word as the
 * headword and appends the page word to the "JA" reading, so the pronunciation JSON shows both.
 * parseDefinitions builds one string from the span.pin summary and the meaning list, which parse
 * stores as the definition and as the "definitions" attribute. The helpers catch their own
 * exceptions and log their results with Log.d.
 */
package com.torvodor.android.reader.parser.dic.naver.v1;

import android.util.Log;

import com.google.gson.Gson;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * NAVER(네이버) 일한사전 정의
 */
public class NaverJaKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        String search = vocabulary.getWord();
        // Set when the page headword differs from the search, and used later to add the page word
        // to the reading.
        boolean isAmbiguousWord = false;

        String word = parseWord(doc);
        if (!word.equals("")) {
            // The test ignores case, so a page word that differs only in letter case counts as the
            // same word and becomes the headword.
            if (!word.equalsIgnoreCase(search)) {
                vocabulary.setHeadword(search);
                isAmbiguousWord = true;
            }
            else {
                vocabulary.setHeadword(word);
            }
        }
        else {
            // No headword was found on the page, so the searched word is kept as the headword.
            vocabulary.setHeadword(search);
        }


        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            // parsePhoneticSymbols only ever adds the "JA" key, so it is present whenever the map
            // is not empty; e.g. reading "P" with page word "W" is stored as "P : W".
            if (isAmbiguousWord) {
                String value = phoneticSymbol.get("JA");
                value += " : " + word;
                phoneticSymbol.put("JA", value);
            }
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        Map<String, String> definitions = parseDefinitions(doc);
        // parseDefinitions always returns exactly one entry, keyed "", so the definition is that
        // string trimmed.
        if (definitions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitions.entrySet()) {
                String partOfSpeech = entry.getKey();
                String definition = entry.getValue().trim();
                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }
                sb.append(definition).append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());

            vocabulary.setAttribute("definitions", definitions);
        }
        else {
            vocabulary.setHeadword(search);
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String result = "";
        try {
            // The chain throws on a missing div.srch_box or div.srch_top and leaves ""; otherwise
            // the texts of all span.sw in p.entry are combined.
            result = doc.select("div.srch_box").first()
                    .select("div.srch_top").first()
                    .select("p.entry")
                    .select("span.sw").text().trim();
            // Square brackets around the word are removed before parse compares it with the
            // search.
            result = result.replaceAll("\\[", "").replaceAll("\\]", "");

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** word = " + result);

        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<>();

        try {
            // The reading is the text of the span.jp elements inside the links of p.entry. An
            // empty selection still stores "" under "JA"; only a missing container leaves the map
            // empty.
            String phoneticSymbol = doc.select("div.srch_box").first()
                    .select("div.srch_top").first()
                    .select("p.entry")
                    .select("a")
                    .select("span.jp").text().trim();

            result.put("JA", phoneticSymbol);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + result);
        return result;
    }


    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String > result = new LinkedHashMap<>();

        StringBuilder sb = new StringBuilder();

        // pin
        try {
            Element elm = doc.select("div.srch_box").first().select("span.pin").first();
            // This edits the parsed Document itself, and parse calls this method after the word
            // and the reading have been read.
            elm.select("span.blind").remove();
            String definition = elm.text().trim();
            // The pin summary goes first in the built string, before any list items.
            sb.append(definition);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // li
        try {
            // If this section fails after the pin was read, the pin text alone stays in the
            // result.
            Elements elms = doc.select("div.srch_box").first()
                    .select("ol.lst").first()
                    .select("li.inner_lst");

            for (int i = 0; i < elms.size(); i++) {
                Element elm = elms.get(i);
                String definition = elm.text().trim();
                if (i > 0) {
                    sb.append(" ");
                }
                // Items are numbered only when there are two or more, giving e.g. "1. a 2. b"; a
                // single item is appended as it is.
                if (elms.size() > 1) {
                    sb.append(i + 1).append(". ").append(definition);
                }
                else {
                    sb.append(definition);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The entry is stored even when both sections failed, as an empty string under "".
        result.put("", sb.toString());

        Log.d(getClass().getSimpleName(), "*** definition = " + result);

        return result;
    }
}
