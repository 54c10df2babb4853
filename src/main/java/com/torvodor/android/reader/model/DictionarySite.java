/*
 * Holds the settings of one dictionary web site, which Gson fills from JSON and Java serialization
 * can write out. The settings are the site's identity and URL, its language pair, a default flag,
 * a usage state, a text zoom, and optional maps and script lists for preprocessing, form
 * submission and page-finished handling. The copy constructor gives callers a separate object
 * whose scalar fields can be changed without touching the source.
 */
package com.torvodor.android.reader.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DictionarySite implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for usage; a new instance starts at 0, which equals USAGE_NO.
     */
    public static final int USAGE_TEST = -1;
    public static final int USAGE_NO = 0;
    public static final int USAGE_YES = 1;

    private String id;
    private String name;
    private String sourceLanguage;
    private String targetLanguage;
    private String url;

    /**
     * default is a Java keyword, so the JSON key default is mapped onto isDefault; Gson reads and
     * writes fields directly, so the isDefault()/setDefault accessor names play no part in the
     * mapping.
     */
    @SerializedName("default")
    private boolean isDefault;

    private int usage;

    /**
     * Gson creates instances through the public no-argument constructor, so JSON without a
     * textZoom key leaves it at 100.
     */
    private int textZoom = 100;

    /**
     * Untyped map, so its values are whatever Gson produces for the JSON, e.g. numbers arrive as
     * Double.
     */
    private Map<String, Object> preprocess;

    private String submitMode;
    private Map<String, String> submitForm;

    private List<String> javascriptsOnPageFinished;

    public DictionarySite() {
    }

    /**
     * Copies field by field; the preprocess and submitForm maps and the script list are shared
     * with another rather than duplicated, so changing their contents changes both objects, and a
     * null another throws NullPointerException.
     */
    public DictionarySite(DictionarySite another) {
        this.id = another.getId();
        this.name = another.getName();
        this.sourceLanguage = another.getSourceLanguage();
        this.targetLanguage = another.getTargetLanguage();
        this.url = another.getUrl();
        this.isDefault = another.isDefault();
        this.usage = another.getUsage();
        this.textZoom = another.getTextZoom();
        this.preprocess = another.getPreprocess();
        this.submitMode = another.getSubmitMode();
        this.submitForm = another.getSubmitForm();
        this.javascriptsOnPageFinished = another.getJavascriptsOnPageFinished();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public int getTextZoom() {
        return textZoom;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public Map<String, Object> getPreprocess() {
        return preprocess;
    }

    public void setPreprocess(Map<String, Object> preprocess) {
        this.preprocess = preprocess;
    }

    public String getSubmitMode() {
        return submitMode;
    }

    public void setSubmitMode(String submitMode) {
        this.submitMode = submitMode;
    }

    public Map<String, String> getSubmitForm() {
        return submitForm;
    }

    public void setSubmitForm(Map<String, String> submitForm) {
        this.submitForm = submitForm;
    }

    public List<String> getJavascriptsOnPageFinished() {
        return javascriptsOnPageFinished;
    }

    public void setJavascriptsOnPageFinished(List<String> javascriptsOnPageFinished) {
        this.javascriptsOnPageFinished = javascriptsOnPageFinished;
    }

}
