/*
 * A mutable pair of language strings, source and target, read and written through plain accessors
 * with no checks, so either may be null until set.
 */
package com.torvodor.android.reader.model;

/**
 * A source and target language pair of a vocabulary.
 */
public class LanguagePair {

    private String sourceLanguage;
    private String targetLanguage;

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
}
