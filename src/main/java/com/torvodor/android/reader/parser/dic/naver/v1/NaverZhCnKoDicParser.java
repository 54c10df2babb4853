/*
 * Fills a Vocabulary from a result page, taking the word, the bracketed reading and the meanings
 * from the first li.word_lst under ul.word_lstw. parse applies the page headword when one is found
 * and stores the reading under "ZH-CN" as Gson JSON. It flattens the meanings into the definition
 * string and keeps the map as the "definitions" attribute. If no meanings could be parsed, the
 * headword falls back to the searched word. Each helper catches the exceptions that missing
 * elements cause and logs its result with Log.d.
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
 * NAVER(네이버) 중한사전(간체) 정의
 */
public class NaverZhCnKoDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        String search = vocabulary.getWord();

        String headword = parseWord(doc);
        // An empty word means the page had no result item, so setHeadword is skipped.
        if (!headword.equals("")) {
            vocabulary.setHeadword(headword);
        }

        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        // The map holds the "ZH-CN" key whenever a result item existed, even if the reading text
        // is empty.
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        Map<String, String> definitions = parseDefinitions(doc);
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
            // Reached only when parseDefinitions threw on a missing result item; parseWord then
            // also found nothing, so the searched word becomes the headword.
            vocabulary.setHeadword(search);
        }


        return vocabulary;
    }


    @Override
    protected String parseWord(Document doc) {
        String result = "";
        // first() on an empty selection returns null, so a page without ul.word_lstw or
        // li.word_lst throws in the chain below and the method returns "".
        try {
//            <ul class="word_lstw">
//                <li class="word_lst">
//                    <a ...>
//                <span class="word_w2">价</span>
            result = doc.select("ul.word_lstw")
                    .select("li.word_lst").first()
                    .select("a")
                    .select("span.word_w2").text().trim();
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

        // This follows the same path as parseWord, so a missing result item throws and leaves the
        // map empty.
        try {
//            <ul class="word_lstw">
//                <li class="word_lst">
//                    <a ...>
//                <span class="word_r2">[jià]</span>
            String phoneticSymbol = doc.select("ul.word_lstw")
                    .select("li.word_lst").first()
                    .select("a")
                    .select("span.word_r2").text().trim();
            // Removes the brackets, so "[jià]" is stored as "jià".
            phoneticSymbol = phoneticSymbol.replaceAll("\\[", "").replaceAll("\\]", "");

            result.put("ZH-CN", phoneticSymbol);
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
        try {
//            <ol class="word_o">
//                <li class="word_o_lst"> 价格 [jià gé]; 定价(定價) [dìng jià] </li>
             Elements elms = doc.select("ul.word_lstw")
                    .select("li.word_lst").first()
                    .select("ol.word_o")
                    .select("li.word_o_lst");

            // Each li.word_o_lst text is joined with single spaces, e.g. "价格 [jià gé]; 定价(定價)
            // [dìng jià]" and a second item "X" give "价格 [jià gé]; 定价(定價) [dìng jià] X".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < elms.size(); i++) {
                Element elmDefinition = elms.get(i);
                String definition = elmDefinition.text().trim();

                if (i > 0) {
                    sb.append(" ");
                }
                sb.append(definition);
            }
            // This is stored under "" even when no items matched, in which case parse writes an
            // empty definition.
            result.put("",  sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(getClass().getSimpleName(), "*** definition = " + result);

        return result;
    }

}
