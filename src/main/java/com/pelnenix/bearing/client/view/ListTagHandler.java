/*
 * Turns the renamed list tags into plain text plus spans while Html.fromHtml builds its Editable.
 * Two stacks track the state, so nested lists and items pair up on close. lists holds the kind and
 * counter of each open list, and itemStarts holds the text offset where each open item began.
 * Number prefixes are written into the text; bullets and indentation are spans set when an item
 * closes.
 */
package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders HTML lists in descriptions. {@link #overrideTags(String)} renames the list tags first (so
 * Html.fromHtml passes them to this handler instead of its own handling); ordered lists are numbered,
 * unordered ones get bullets, each item on its own indented line.
 */
public class ListTagHandler implements Html.TagHandler {

    private static final String UL = "cc_ul";
    private static final String OL = "cc_ol";
    private static final String LI = "cc_li";
    private static final int INDENT_PX = 40;

    /** One entry per open list: -1 for an unordered list, else the next item number. */
    private final Deque<Integer> lists = new ArrayDeque<>();
    /**
     * The offset in output where each open item starts; that item's span runs from there to its
     * close.
     */
    private final Deque<Integer> itemStarts = new ArrayDeque<>();

    /**
     * @return the HTML with its ul/ol/li tags renamed for this handler
     */
    public static String overrideTags(String html) {
        if (html == null) {
            return null;
        }
        // Attributes are dropped and case is ignored, so <OL type="a"> becomes <cc_ol>. The tag
        // name must be followed by whitespace or '>', so <link> is not taken for <li>.
        return html
                .replaceAll("(?i)<ul(\\s[^>]*)?>", "<" + UL + ">")
                .replaceAll("(?i)</ul>", "</" + UL + ">")
                .replaceAll("(?i)<ol(\\s[^>]*)?>", "<" + OL + ">")
                .replaceAll("(?i)</ol>", "</" + OL + ">")
                .replaceAll("(?i)<li(\\s[^>]*)?>", "<" + LI + ">")
                .replaceAll("(?i)</li>", "</" + LI + ">");
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (UL.equalsIgnoreCase(tag) || OL.equalsIgnoreCase(tag)) {
            if (opening) {
                // New ordered lists start counting at 1.
                lists.push(UL.equalsIgnoreCase(tag) ? -1 : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            // Line breaks at list starts and ends keep list text from running into the surrounding
            // paragraph.
            ensureNewLine(output);
        } else if (LI.equalsIgnoreCase(tag)) {
            if (opening) {
                ensureNewLine(output);
                int start = output.length();
                // The counter is popped, used and pushed back incremented. For example, an ordered
                // list's second item writes "2. " and leaves 3.
                Integer number = lists.isEmpty() ? -1 : lists.pop();
                if (number > 0) {
                    output.append(String.valueOf(number)).append(". ");
                    lists.push(number + 1);
                } else {
                    lists.push(number);
                }
                itemStarts.push(start);
            } else if (!itemStarts.isEmpty()) {
                int start = itemStarts.pop();
                ensureNewLine(output);
                // Indentation grows with nesting: one open list gives 40 px, and a list inside a
                // list gives 80.
                int depth = Math.max(lists.size(), 1);
                boolean bullet = lists.isEmpty() || lists.peek() < 0;
                // Ordered items already carry their number in the text, so they only get a margin;
                // unordered items get a bullet.
                Object span = bullet ? new BulletSpan(INDENT_PX * depth) : new LeadingMarginSpan.Standard(INDENT_PX * depth);
                output.setSpan(span, start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void ensureNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
