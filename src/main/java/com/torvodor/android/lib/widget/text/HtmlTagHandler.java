package com.torvodor.android.lib.widget.text;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Html.TagHandler for the list tags that Html.fromHtml leaves to its caller: each li starts a new
 * line with a bullet (in ul, or outside any list) or its number (in ol).
 */
public class HtmlTagHandler implements Html.TagHandler {

    // One entry per open list: 0 for ul, else the number of the next li of an ol.
    private final Deque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // ul pushes 0 and ol starts at 1, so an ol with three li items gives "1.", "2."
                // and "3.".
                mLists.push(tag.equalsIgnoreCase("ul") ? 0 : 1);
            } else {
                mLists.pop();
                output.append("\n");
            }
        } else if (tag.equalsIgnoreCase("li") && opening) {
            // Each item starts on its own line, but no blank line is added at the very start of
            // the text.
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }
            if (mLists.isEmpty() || mLists.peek() == 0) {
                output.append("\t\u2022 ");
            } else {
                // The number is popped, used and pushed back as the next one, so nested lists keep
                // their own counts.
                int number = mLists.pop();
                output.append("\t").append(String.valueOf(number)).append(". ");
                mLists.push(number + 1);
            }
        }
    }
}
