/*
 * One mutable subtitle cue: its sequence number, start and end times, text and translation.
 */
package com.torvodor.android.reader.model;

/**
 * One subtitle cue. Times are in SRT form, HH:mm:ss,mmm.
 */
public class TimedText {

    /**
     * Defaults to 0 when unset.
     */
    private int seq;
    /**
     * Kept as text, not parsed: "00:01:02,500" means 1 minute and 2.5 seconds, that is 62500 ms
     * from the start.
     */
    private String startTime;
    private String endTime;
    private String text;
    /**
     * Null until setTranslation is called.
     */
    private String translation;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
