/*
 * A mutable holder pairing a page's raw HTML with a flag telling whether parsing finished and the
 * content HTML derived from it.
 */
package com.torvodor.android.reader.model;

/**
 * A web page's HTML and what DefaultDocParser makes of it.
 */
public class SmartDocument {

    private String html;
    /**
     * False until setParseCompleted(true) is called, so a fresh document reads as not yet parsed.
     */
    private boolean parseCompleted;
    private String contentHtml;
    private String taggedContentHtml;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isParseCompleted() {
        return parseCompleted;
    }

    public void setParseCompleted(boolean parseCompleted) {
        this.parseCompleted = parseCompleted;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    public String getTaggedContentHtml() {
        return taggedContentHtml;
    }
}
