/*
 * Static helpers that read fields from a Video's loosely typed content, thumbnail and subtitle
 * maps, format its duration and publish date, and parse an SRT subtitle stream into TimedText
 * cues. The map readers return null when the top-level map or the expected key is missing. The SRT
 * parser tracks its place in each block with a column counter: 0 for the sequence line, 1 for the
 * time line, 2 and up for text. It emits a cue at the blank line that ends a block, and sends it
 * to either the original or the translated list of the TranscriptView. Without premium it stops at
 * the first cue starting after 60 seconds and gives the view a footer.
 */
package com.torvodor.android.reader.adapter;

import android.content.Context;
import android.util.Log;

import com.torvodor.android.lib.util.DateUtil;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.TimedText;
import com.torvodor.android.reader.model.Video;
import com.torvodor.android.reader.view.TranscriptView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDataHelper {

    private static final String TAG = VideoDataHelper.class.getSimpleName();

    /**
     * Track kinds, compared case-insensitively with each subtitle file's "kind" field in
     * getSubtitleFilename.
     */
    public static final String TRACK_KIND_STANDARD = "standard";
    public static final String TRACK_KIND_PREMIUM = "premium";
    public static final String TRACK_KIND_SYNC_TRANSLATED = "syncTranslated";

    /**
     * Choose where loadSubtitleStreamToTranscriptView sends its parsed cues.
     */
    public static final int TRANSCRIPT_ORIGINAL = 1;
    public static final int TRANSCRIPT_ASYNC_TRANSLATED = 2;
    public static final int TRANSCRIPT_SYNC_TRANSLATED = 3;

    /**
     * Uses find, so the first run of digits anywhere in the line becomes the sequence number.
     */
    public static final Pattern SRT_SEQ_PATTERN = Pattern.compile("[0-9]+");
    /**
     * For example, "00:01:23,400 --> 00:01:25,900" gives the groups 00:01:23, 400, 00:01:25 and
     * 900. The whole trimmed line must match, and the millisecond part may have any number of
     * digits.
     */
    public static final Pattern SRT_TIME_PATTERN = Pattern.compile("^([0-9]{2}:[0-9]{2}:[0-9]{2}),([0-9]+) --> ([0-9]{2}:[0-9]{2}:[0-9]{2}),([0-9]+)$");

    /**
     * Follows content, then "resource", then "default", then "url". Returns null when the content
     * map or its "resource" key is missing.
     */
    public static final String getContentResourceUrl(Video video) {
        String url = null;
        Map<String, Object> content = video.getContent();
        if (content != null && content.containsKey("resource")) {
            Map<String, Object> resource = (Map<String, Object>)content.get("resource");
            resource = (Map<String, Object>)resource.get("default");
            url = (String)resource.get("url");
        }
        return url;
    }

    /**
     * Same path as getContentResourceUrl, but reads the "youtubeVideoId" entry.
     */
    public static final String getYouTubeVideoId(Video video) {
        String videoId = null;
        Map<String, Object> content = video.getContent();
        if (content != null && content.containsKey("resource")) {
            Map<String, Object> resource = (Map<String, Object>)content.get("resource");
            resource = (Map<String, Object>)resource.get("default");
            videoId = (String)resource.get("youtubeVideoId");
        }
        return videoId;
    }

    /**
     * Prefers "medium" and falls back to "default". Each may be a map holding "url" or a plain
     * string. If "medium" exists but is neither, the result is null and "default" is not tried.
     */
    public static final String getSmallThumbnailUrl(Video video) {
        String smallThumbnailUrl = null;

        Map<String, Object> thumbnail = video.getThumbnail();
        if (thumbnail != null && thumbnail.containsKey("medium")) {
            Object thumbnailMediumObj = thumbnail.get("medium");
            if (thumbnailMediumObj instanceof Map) {
                smallThumbnailUrl = (String) ((Map<String, Object>) thumbnailMediumObj).get("url");
            } else if (thumbnailMediumObj instanceof String) {
                smallThumbnailUrl = (String) thumbnailMediumObj;
            }
        } else if (thumbnail != null && thumbnail.containsKey("default")) {
            Object thumbnailDefaultObj = thumbnail.get("default");
            if (thumbnailDefaultObj instanceof Map) {
                smallThumbnailUrl = (String) ((Map<String, Object>) thumbnailDefaultObj).get("url");
            } else if (thumbnailDefaultObj instanceof String) {
                smallThumbnailUrl = (String) thumbnailDefaultObj;
            }
        }
        return smallThumbnailUrl;
    }

    /**
     * Same lookup as getSmallThumbnailUrl, but prefers "high" over "default".
     */
    public static final String getLargeThumbnailUrl(Video video) {
        String largeThumbnailUrl = null;

        Map<String, Object> thumbnail = video.getThumbnail();
        if (thumbnail != null && thumbnail.containsKey("high")) {
            Object highObj = thumbnail.get("high");
            if (highObj instanceof Map) {
                largeThumbnailUrl = (String)((Map<String, Object>)highObj).get("url");
            } else if (highObj instanceof String) {
                largeThumbnailUrl = (String)highObj;
            }
        } else if (thumbnail != null && thumbnail.containsKey("default")) {
            Object defaultObj = thumbnail.get("default");
            if (defaultObj instanceof Map) {
                largeThumbnailUrl = (String)((Map<String, Object>)defaultObj).get("url");
            } else if (defaultObj instanceof String) {
                largeThumbnailUrl = (String)defaultObj;
            }
        }
        return largeThumbnailUrl;
    }

    /**
     * Returns null for a zero or negative duration.
     */
    public static final String getFormattedDuration(Video video) {
        String strDuration = null;
        int duration = video.getDuration();
        if (duration > 0) {
            strDuration = DateUtil.convertSecondsToPeriodFormat(duration);
        }
        return strDuration;
    }

    public static final String getFormattedPublishDate(Video video) {
        String strPublishDate = null;
        if (video.getPublishedAt() != null) {
            strPublishDate = DateUtil.prettyDate(video.getPublishedAt());
        }
        return strPublishDate;
    }

    /**
     * The language is lower-cased and underscores become hyphens, so "en_US" looks up "en-us" in
     * "files". The first file whose kind matches wins, and the result is s3Dir + "/" + filename.
     * Returns null if there is no subtitle map, no list for the language, or no matching kind.
     */
    public static final String getSubtitleFilename(Video video, String language, String capTrackKind) {
        String filename = null;
        if (language != null)
            language = language.toLowerCase().replaceAll("_", "-");

        Log.d(TAG, "*** getSubtitleFilename: language = " + language);

        Map<String, Object> subtitle = video.getSubtitle();
        if (subtitle != null) {
            String s3Dir = (String)subtitle.get("s3Dir");
            Map<String, List<Map<String, Object>>> files = (Map<String, List<Map<String, Object>>>) subtitle.get("files");

            List<Map<String, Object>> filesInLang = files.get(language);
            if (filesInLang != null) {
                for (Map<String, Object> f : filesInLang) {
                    String fname = (String) f.get("filename");
                    String kind = (String) f.get("kind");
                    if (kind.equalsIgnoreCase(capTrackKind)) {
                        filename = s3Dir + "/" + fname;
                        Log.d(TAG, "*** subtitle == " + filename);
                        break;
                    }
                }
            }
        }

        return filename;
    }

    public static final boolean hasSubtitle(Video video, String langCode, String trackKind) {
        String sub = VideoDataHelper.getSubtitleFilename(video, langCode, trackKind);
        return (sub != null);
    }

    /**
     * A link that is empty or only whitespace counts as absent.
     */
    public static final boolean hasTranscriptLink(Video video) {
        return (video != null
                && video.getTranscriptLink() != null
                && !video.getTranscriptLink().trim().equals(""));
    }

    /**
     * Reads the whole stream and closes the reader at the end. Closing the reader also closes the
     * given stream.
     */
    public static final void loadSubtitleStreamToTranscriptView(int premiumLevel,
            InputStream is, TranscriptView tv, int transcriptType) throws IOException {

        int row = 0;
        int col = 0;
        int seq = 0;
        String startTime = null;
        String endTime = null;
        StringBuilder text = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        while (true) {
            String line = in.readLine();

            if (line == null) {
                // At end of input a block with its time line read is still open, so an empty line
                // is fed in to emit the last cue even if the file has no trailing blank line.
                if (startTime == null || col < 2) {
                    break;
                }
                line = "";
            }

            // Trailing and leading whitespace are removed, so a line of only spaces counts as a
            // blank separator.
            line = line.replaceAll("\\s+$", "").trim();
            Log.d(TAG, "*** seq = " + seq + " | startTime = " + startTime + " | line = " + line + " | col = " + col);
            // col >= 2 requires the timing line to have been read. Any other blank line ends the
            // current block without emitting it.
            if (startTime != null && line.equals("") && col >= 2) {
                TimedText t = new TimedText();
                t.setSeq(seq);
                t.setStartTime(startTime);
                t.setEndTime(endTime);
                t.setText(text.toString());

                // without premium only the first minute is loaded
                int startTimeSeconds = DateUtil.convertMillisToSeconds(DateUtil.convertSRTPeriodFormatToMillis(startTime));
                int endTimeSeconds = DateUtil.convertMillisToSeconds(DateUtil.convertSRTPeriodFormatToMillis(endTime));
                // For example, a cue starting at 00:01:05 is 65 seconds, which is more than 60.
                // Parsing stops before that cue is added, and the footer is set instead.
                if (premiumLevel <= 0) {
                    if (startTimeSeconds > 60) {
                        tv.setFooter();
                        break;
                    }
                }

                Log.d(TAG, String.format("*** start = %s(%s)   end = %s(%s)",
                    startTime, startTimeSeconds,
                    endTime, endTimeSeconds
                ));

                // For any other transcriptType the cue is parsed but dropped.
                if (transcriptType == TRANSCRIPT_ORIGINAL) {
                    tv.addTimedText(t);
                } else if (transcriptType == TRANSCRIPT_ASYNC_TRANSLATED
                        || transcriptType == TRANSCRIPT_SYNC_TRANSLATED) {
                    tv.addTranslatedTimedText(t);
                }
                // Resets the block state so the next line is read as a sequence number.
                ++row;
                col = 0;
                startTime = null;
                endTime = null;
                text = new StringBuilder();
                continue;
            } else {
                if (line.equals("")) {
                    col = 0;
                    startTime = null;
                    endTime = null;
                    text = new StringBuilder();
                    continue;
                }
                // SRT block: sequence line, time line, then text lines
                if (col == 0) {
                    // If the line has no digits, seq keeps the previous block's value.
                    Matcher m = SRT_SEQ_PATTERN.matcher(line);
                    if (m.find()) {
                        seq = Integer.parseInt(m.group());
                    }
                    ++col;
                    continue;
                } else if (col == 1) {
                    // If the time line does not match, startTime stays null, so the block's text
                    // is collected and then dropped at the next blank line.
                    Matcher m = SRT_TIME_PATTERN.matcher(line);
                    if (m.find()) {
                        startTime = m.group(1) + "," + m.group(2);
                        endTime = m.group(3) + "," + m.group(4);
                    }
                    ++col;
                    continue;
                } else if (col >= 2) {
                    // Multi-line cue text is joined with single spaces.
                    if (text.length() > 0)
                        text.append(" ");
                    text.append(line);
                    ++col;
                }
            }
        }

        in.close();
        Log.d(TAG, "*** subtitle row count = " + row);
        Log.d(TAG, "*** subtitle last seq = " + seq);
    }

    /**
     * Builds HTML with the title in an h4 heading, then the help message and two line breaks.
     * Channel type 2 uses a different help message. A null video returns the plain default help
     * message.
     */
    public static final String getVideoInformationHtml(Context context, Video video) {
        String helpMessage = context.getString(R.string.text_video_player_help_message);
        if (video != null) {
            StringBuilder sbHtml = new StringBuilder();
            String title = video.getTitle();
            String desc = video.getDescription();

            if (title != null)
                title = title.trim();
            if (desc != null)
                desc = desc.trim();

            sbHtml.append("<h4>")
                    .append(title)
                    .append("</h4>")
            ;

            if (video.getChannelType() == 2) {
                helpMessage = context.getString(R.string.text_youtube_player_help_message);
            }

            sbHtml.append(helpMessage)
                    .append("<br><br>");

            helpMessage = sbHtml.toString();
        }

        return helpMessage;
    }

}
