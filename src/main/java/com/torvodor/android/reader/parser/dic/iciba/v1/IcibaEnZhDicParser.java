/*
 * Fills a Vocabulary from the HTML of a dictionary result page whose pronunciations are labelled 英
 * or 美. parse loads the page with Jsoup and takes pronunciations from parsePhoneticSymbols, stored
 * as a Gson JSON object keyed "UK"/"US". It takes the definitions from parseDefinitions, keyed by
 * part of speech in page order, and flattens them into one "[pos]text" string. The headword is
 * written only when no definition is found, and then it is the searched word. Both helpers catch
 * their own exceptions and return whatever they gathered, so a missing element gives an empty map
 * rather than a failure.
 */
package com.torvodor.android.reader.parser.dic.iciba.v1;

import com.google.gson.Gson;
import com.torvodor.android.reader.model.Vocabulary;
import com.torvodor.android.reader.parser.ParseException;
import com.torvodor.android.reader.parser.dic.AbstractDicParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * IciBA 영중사전 정의
 */
public class IcibaEnZhDicParser extends AbstractDicParser {

    @Override
    public Vocabulary parse(Vocabulary vocabulary, String html) throws ParseException {

        Document doc = Jsoup.parse(html);

        String search = vocabulary.getWord();

        Map<String, String> phoneticSymbol = parsePhoneticSymbols(doc);
        // setPronunciation is skipped unless at least one labelled symbol was found.
        if (phoneticSymbol.size() > 0) {
            vocabulary.setPronunciation(new Gson().toJson(phoneticSymbol));
        }

        Map<String, String> definitions = parseDefinitions(doc);
        if (definitions.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Entries come out in page order because parseDefinitions fills a LinkedHashMap; e.g.
            // {"n.": " 书； 书籍", "v.": " 预订"} yields "[n.]书； 书籍 [v.]预订" after the final trim.
            for (Map.Entry<String, String> entry : definitions.entrySet()) {
                String partOfSpeech = entry.getKey();
                String definition = entry.getValue().trim();
                // An empty key marks a definition with no part of speech, which is written bare,
                // without brackets.
                if (!partOfSpeech.equals("")) {
                    sb.append("[").append(partOfSpeech).append("]");
                }
                sb.append(definition).append(" ");
            }
            vocabulary.setDefinition(sb.toString().trim());

            // The map before flattening is kept as well, so callers can read the definitions per
            // part of speech.
            vocabulary.setAttribute("definitions", definitions);
        }
        else {
            // No definitions were parsed, so the searched word itself becomes the headword.
            vocabulary.setHeadword(search);
        }

        return vocabulary;
    }


    /**
     * Returns an empty string, and parse here does not ask it for a headword.
     */
    @Override
    protected String parseWord(Document doc) {
        return "";
    }


    @Override
    protected Map<String, String> parsePhoneticSymbols(Document doc) {
        //div.speaker
        Map<String, String > result = new HashMap<>();

        try {
            // Only the first small element inside div.speaker is read; eq gives an empty selection
            // when there is none, so text() is "" and no entry is added.
            Elements elms = doc.select("div.speaker").select("small").eq(0);
            String phoneticSymbol = elms.text().trim();

            String type = null;
            // The leading 英 or 美 label picks the key, and text carrying neither label is dropped.
            if (phoneticSymbol.startsWith("英")) {
                type = "UK";
            }
            else if (phoneticSymbol.startsWith("美")) {
                type = "US";
            }
            // Removes both labels and the square brackets, so "英 [bʊk]" is stored under "UK" with
            // the label and brackets gone.
            phoneticSymbol = phoneticSymbol.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "").replaceAll("]", "");

            if (type != null) {
                result.put(type, phoneticSymbol);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The second small element gets the same handling; if both carry the same label, this
            // one overwrites the first in the map.
            Elements elms = doc.select("div.speaker").select("small").eq(1);
            String phoneticSymbol = elms.text().trim();

            String type = null;
            if (phoneticSymbol.startsWith("英")) {
                type = "UK";
            }
            else if (phoneticSymbol.startsWith("美")) {
                type = "US";
            }
            phoneticSymbol = phoneticSymbol.replaceAll("美", "").replaceAll("英", "").replaceAll("\\[", "").replaceAll("]", "");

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
        // <p class="paraphrase">n. 书； 书籍； 剧本</p>
        Map<String, String > result = new LinkedHashMap<>();

        // Captures a leading run of ASCII letters ending in a dot as the part of speech and the
        // rest as the definition: "n. 书； 书籍" gives "n." and " 书； 书籍". The ^ anchor means the loop
        // below matches at most once per paragraph.
        Pattern patternParaphrase = Pattern.compile("^([a-zA-Z]+\\.)(.*)");
        try {
            Elements elms = doc.select("p.paraphrase");
            for (int i = 0; i < elms.size(); i++) {
                Element elm = elms.get(i);
                String paraphrase = elm.text().trim();

                Matcher m = patternParaphrase.matcher(paraphrase);
                // When the pattern does not match, both the key and the value stay as the whole
                // paragraph text.
                String partOfSpeech = paraphrase;
                String definition = paraphrase;
                while (m.find()) {
                    partOfSpeech = m.group(1);
                    definition= m.group(2);
                }
                // A repeated part of speech replaces the earlier definition but keeps the position
                // of its first insertion.
                result.put(partOfSpeech, definition);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("definitions = " + result);

        return result;
    }

}
