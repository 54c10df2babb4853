/*
 * Fills a Vocabulary from a result page laid out with div.word-voice and table.word-translate.
 * parse runs the Jsoup document through parsePhoneticSymbols, whose "UK"/"US" map becomes the Gson
 * JSON pronunciation. It also runs parseDefinitions, whose single entry becomes the definition
 * string and the "definitions" attribute. parse does not set a headword. Each helper catches its
 * own exceptions, prints the stack trace and returns the map it built so far.
 */
package com.torvodor.android.reader.parser.dic.iciba.v2;

import com.google.gson.Gson;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * IciBA 영중사전 정의
 */
public class IcibaEnZhDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        vocabulary.getWord();

        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        Map<String, String> definitions = parseDefinitions(doc);
        // parseDefinitions always adds one entry, so this branch runs even when the table is
        // missing, and then it stores an empty definition.
        if (definitions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : definitions.entrySet()) {
                String partOfSpeech = entry.getKey();
                String definition = entry.getValue().trim();
                // The only key this page layout produces is "", so no bracketed part of speech is
                // written here.
                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }
                sb.append(definition).append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());

            vocabulary.setAttribute("definitions", definitions);
        }

        return vocabulary;
    }


    /**
     * Returns an empty string; this parser takes no headword from the page.
     */
    @Override
    protected String parseWord(Document doc) {
        return "";
    }

    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        //<div class="word-voice ClearFix">
        // <span class="English">读音 [bʊk]</span><i>.</i> <span class="American">[bʊk]</span> <i>.</i><i>.</i><i>.</i> </div>
        Map<String, String > result = new HashMap<>();

        try {
            // Reads the first span.English inside div.word-voice; a missing span gives empty text
            // and adds no entry.
            Elements elms = doc.select("div.word-voice").select("span.English").eq(0);
            String phoneticSymbol = elms.text().trim();

            // The key comes from the text's leading 英 or 美 label, not from which span the text was
            // read from, and unlabelled text is not stored.
            String type = null;
            if (phoneticSymbol.startsWith("英")) {
                type = "UK";
            }
            else if (phoneticSymbol.startsWith("美")) {
                type = "US";
            }
            // Strips the labels and brackets and then trims, so "英 [bʊk]" is stored as "bʊk".
            phoneticSymbol = phoneticSymbol.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "").replaceAll("]", "").trim();

            if (type != null) {
                result.put(type, phoneticSymbol);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The span.American text goes through the same label test; if it has the same label as
            // the English span, it overwrites that entry.
            Elements elms = doc.select("div.word-voice").select("span.American").eq(0);
            String phoneticSymbol = elms.text().trim();

            String type = null;
            if (phoneticSymbol.startsWith("英")) {
                type = "UK";
            }
            else if (phoneticSymbol.startsWith("美")) {
                type = "US";
            }
            phoneticSymbol = phoneticSymbol.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "").replaceAll("]", "").trim();

            if (type != null) {
                result.put(type, phoneticSymbol);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        System.out.println("phoneticSymbol = " + result);
        return result;
    }

    @Override
    protected Map<String, String> parseDefinitions(Document doc) {
        /*
        <table class="word-translate">
            <thead><th>从属词类</th><th>英</th><th>美</th></thead>
            <tbody>
                <tr><td>记</td><td>无线蓝牙</td><td></td></tr>
                <tr><td>【计】</td><td>具有无线蓝牙功能的；蓝牙使能的</td><td></td></tr>
            </tbody>
        </table> */
        Map<String, String > result = new LinkedHashMap<>();

        try {
            // The text of the whole first table, header cells included, becomes a single
            // definition; with no table, eq(0) is empty and the text is "".
            Elements elms = doc.select("table.word-translate").eq(0);
            String definition = elms.text().trim();

            // It is stored under the empty key, so parse writes it with no part-of-speech prefix.
            result.put("", definition);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("definitions = " + result);
        return result;
    }
}
