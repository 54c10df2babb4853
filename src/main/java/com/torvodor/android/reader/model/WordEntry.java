package com.torvodor.android.reader.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary entry. The definitions are keyed by part of speech, in the server's order.
 */
public class WordEntry {

    private String id;
    private String word;
    private String type;
    private Map<String, String> pronunciation;
    /**
     * A LinkedHashMap, so iteration keeps the order the entries were read in; a plain HashMap
     * would lose the server's order of parts of speech.
     */
    private LinkedHashMap<String, List<WordDefinition>> definitions;

    public String getId() {
        return id;
    }

    public String getWord() {
        return word;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getPronunciation() {
        return pronunciation;
    }

    public LinkedHashMap<String, List<WordDefinition>> getDefinitions() {
        return definitions;
    }
}
