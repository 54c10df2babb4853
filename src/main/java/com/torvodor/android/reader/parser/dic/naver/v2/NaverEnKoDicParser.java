/*
 * Turns an HTML dictionary result page into a filled Vocabulary. parse builds one Jsoup document
 * and hands it to parseWord, parsePhoneticSymbols and parseDefinitions, each of which reads
 * beneath the first div.entry_search_word.top block. Each helper catches its own exceptions, so a
 * missing element yields an empty string or map rather than a ParseException. When no definitions
 * come back, the headword falls back to the searched word.
 */
package com.torvodor.android.reader.parser.dic.naver.v2;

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

public class NaverEnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {
        Document doc = Jsoup.parse(html);
        String search = vocabulary.getWord();
        String headword = parseWord(doc);
        // An empty headword means parseWord found nothing or failed, so the Vocabulary keeps
        // whatever headword it already had.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }

        // Phonetic Symbols
        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            // Gson writes the map as a JSON object keyed by pronunciation type, for example
            // {"US":"..."}.
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        // Definitions
        Map<String, String> definitions = parseDefinitions(doc);
        if (definitions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Entries are joined with single spaces; a non-empty key is prefixed in brackets, so
            // {"noun": "cat"} gives "[noun]cat", while this parser's single empty key gives just
            // the text.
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
        } else {
            vocabulary.setHeadword(search); // Set headword with query word
        }

        return vocabulary;
    }

    @Override
    protected String parseWord(Document doc) {
        String result = "";

        try {
            // If either block is absent, first() returns null and the resulting
            // NullPointerException is caught below, leaving the result empty.
            Element elm = doc.select("div.entry_search_word.top").first().select("strong.target").first();
            result = elm.text().trim();
            Log.d(getClass().getSimpleName(), "*** word = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        Map<String, String> result = new HashMap<String, String>();

        try {
            Elements elms = doc.select("div.entry_search_word.top").first().select("div.pronun_wrap")
                    .select("div.pronun_area");
            for (int i = 0; i < elms.size(); i++) {
                Element elm = elms.get(i);

                String type = elm.select("em.speech").text().trim();
                // Labels other than the three recognised ones default to US; because the map is
                // keyed by type, a later area with the same label replaces an earlier one.
                String pronunType = "US";
                if (type.equalsIgnoreCase("미")) {
                    pronunType = "US";
                } else if (type.equalsIgnoreCase("영")) {
                    pronunType = "UK";
                } else if (type.equalsIgnoreCase("미·영")) {
                    pronunType = "US-UK";
                }

                String phoneticSymbol = elm.select("span.pronun").text().trim();
                if (!phoneticSymbol.equals("")) {
                    // Only the first occurrence of each bracket is dropped, so any later brackets
                    // stay in the text.
                    phoneticSymbol = phoneticSymbol.replaceFirst("\\[", "").replaceFirst("\\]", ""); // Remove [ and ]
                    result.put(pronunType, phoneticSymbol);
                }
            }

            Log.d(getClass().getSimpleName(), "*** phoneticSymbol = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        Map<String, String> result = new LinkedHashMap<String, String>();

        try {
            // Naver en-ko doesn't define part of speech for definition.
            Elements elms = doc.select("div.entry_search_word.top").first().select("ul.desc_lst").select("li");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < elms.size(); i++) {
                String definition = elms.get(i).select("p.desc").text();
                if (i > 0) {
                    sb.append(" ");
                }
                // Items are numbered only when there are several: items a and b give "1. a 2. b",
                // while a single item gives just "a".
                if (elms.size() > 1) {
                    sb.append(i + 1).append(". ").append(definition);
                } else {
                    sb.append(definition);
                }
            }
            // The page gives no part of speech, so the key is always empty; this entry is added
            // even when no list item matched, and parse then takes its non-empty branch with an
            // empty definition.
            result.put("", sb.toString());

            Log.d(getClass().getSimpleName(), "*** definition = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
