/*
 * A mutable record of one saved word: its server and local ids, owner, language pair, word and
 * headword, definition, pronunciation and context, the dictionary lookup it came from, the content
 * and channel it was found in, star and upload flags, three epoch-millisecond times, stored JSON
 * text and a free-form attribute map. Every attribute method goes through whatever map is
 * currently set, so setAttributes swaps the store that getAttribute, setAttribute and
 * containsAttributeKey then use.
 */
package com.torvodor.android.reader.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A word saved to the user's vocabulary. Dates are epoch milliseconds (UTC).
 */
public class Vocabulary {

    /**
     * Two ids kept side by side: id and localId are set separately, so one can be filled while the
     * other is still 0.
     */
    private long id;
    private long localId;
    private long userId;
    private String sourceLanguage;
    private String targetLanguage;
    private String word;
    private String headword;
    private String definition;
    private String pronunciation;
    private String linguisticContext;
    private String dictionarySearchSite;
    private String dictionarySearchUrl;
    private String dictionaryEntryId;
    private String sourceContentId;
    private String sourceContentUrl;
    private String sourceContentType;
    private int sourceChannelType;
    private long sourceChannelId;
    /**
     * Primitive flags, false until set.
     */
    private boolean starred;
    /**
     * Set independently of uploadedAt; nothing here keeps the flag and that time consistent, so a
     * caller changing one must set the other itself.
     */
    private boolean uploaded;
    /**
     * Times are epoch milliseconds and default to 0 when unset; 1000 means one second after the
     * epoch.
     */
    private long createdAt;
    private long updatedAt;
    private long uploadedAt;
    private String jsonText;
    /**
     * Not transient, unlike Product's map, so serializers such as Gson include it. Each instance
     * gets its own map, so two words share one only if setAttributes gives them the same map.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getHeadword() {
        return headword;
    }

    public void setHeadword(String headword) {
        this.headword = headword;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public String getLinguisticContext() {
        return linguisticContext;
    }

    public void setLinguisticContext(String linguisticContext) {
        this.linguisticContext = linguisticContext;
    }

    public String getDictionarySearchSite() {
        return dictionarySearchSite;
    }

    public void setDictionarySearchSite(String dictionarySearchSite) {
        this.dictionarySearchSite = dictionarySearchSite;
    }

    public String getDictionarySearchUrl() {
        return dictionarySearchUrl;
    }

    public void setDictionarySearchUrl(String dictionarySearchUrl) {
        this.dictionarySearchUrl = dictionarySearchUrl;
    }

    public String getDictionaryEntryId() {
        return dictionaryEntryId;
    }

    public void setDictionaryEntryId(String dictionaryEntryId) {
        this.dictionaryEntryId = dictionaryEntryId;
    }

    public String getSourceContentId() {
        return sourceContentId;
    }

    public void setSourceContentId(String sourceContentId) {
        this.sourceContentId = sourceContentId;
    }

    public String getSourceContentUrl() {
        return sourceContentUrl;
    }

    public void setSourceContentUrl(String sourceContentUrl) {
        this.sourceContentUrl = sourceContentUrl;
    }

    public void setSourceContentType(String sourceContentType) {
        this.sourceContentType = sourceContentType;
    }

    public void setSourceChannelType(int sourceChannelType) {
        this.sourceChannelType = sourceChannelType;
    }

    public void setSourceChannelId(long sourceChannelId) {
        this.sourceChannelId = sourceChannelId;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUploadedAt(long uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    /**
     * Returns the live map, so changes made through it show in getAttribute and
     * containsAttributeKey.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Replaces the store; passing null makes each later attribute call throw NullPointerException,
     * and passing a shared map makes attributes shared.
     */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }


    /**
     * Returns null both when the key is absent and when it maps to null; containsAttributeKey
     * tells these apart.
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * True for a key stored with null too: after setAttribute("k", null) this gives true while
     * getAttribute("k") gives null.
     */
    public boolean containsAttributeKey(String key) {
        return attributes.containsKey(key);
    }
}
