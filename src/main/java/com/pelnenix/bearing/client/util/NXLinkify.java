/*
 * Turns an HTML description into clickable text for a TextView. setDescription rewrites list tags,
 * buildLinks collects each anchor with its href and its unescaped inner text, and getSpannable
 * swaps each anchor's HTML for that text, renders the HTML and attaches each link object as a span
 * over its text. A shared click listener shows an invalid-url dialog for InvalidLink spans and
 * otherwise starts an activity built from the url.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NXLinkify {
    @NonNull
    protected static List<NXLink> buildLinks(String description, NXLink.OnClickListener listener, boolean allowNxLinks) {
        List<NXLink> links = new ArrayList<>();
        Elements anchors = Jsoup.parse(description).select("a");
        for (Element anchor : anchors) {
            String matchText = anchor.outerHtml();
            final String url = anchor.attr("href");
            // The zero-width spaces are part of the text getSpannable searches for, so a span
            // lands on this inserted text and not on an identical plain word earlier in the
            // description.
            final String sourceString = "\u200B" + StringEscapeUtils.unescapeHtml4(anchor.html()) + "\u200B";
            if (NavigationType.isNXUrl(url)) {
                if (allowNxLinks) {
                    links.add(new NXLink(matchText, url, sourceString, listener));
                } else {
                    links.add(new InvalidLink(matchText, url, sourceString, listener));
                }
            } else if (IntentBuilder.isSupportedURL(url)) {
                links.add(new NXLink(matchText, url, sourceString, listener));
            } else {
                links.add(new InvalidLink(matchText, url, sourceString, listener));
            }
        }
        return links;
    }

    static Spannable getSpannable(List<NXLink> nxLinks, String description) {
        for (NXLink nxLink : nxLinks) {
            // String.replace swaps every copy of the anchor's HTML, so identical repeated anchors
            // all become display text.
            description = description.replace(nxLink.getOriginalText(), nxLink.getDisplayText());
        }
        Spanned span = Html.fromHtml(description, null, new ListTagHandler());
        final Spannable text_;
        if (span != null) {
            text_ = SpannableString.valueOf(span);
            // From here on the rendered plain text is searched, so found indices line up with
            // text_.
            description = span.toString();
        } else {
            text_ = new SpannableString(description);
        }
        // Links are matched left to right, and each search starts after the previous match. With |
        // standing for a zero-width space, in "see |a| and |b|" link one spans 4 to 7 and the rest
        // becomes " and |b|"; link two is found there at 5 and spans 12 to 15. A link that is not
        // found is skipped and leaves the cursor in place.
        String source = description;
        int sourceEndIndex = 0;
        for (NXLink currentNxLink : nxLinks) {
            final String linkText = Html.fromHtml(currentNxLink.getDisplayText()).toString();
            final int startIndex = source.indexOf(linkText);
            if (-1 < startIndex && !TextUtils.isEmpty(linkText)) {
                // startIndex is relative to the remaining text after the previous link
                int spanStart = startIndex + sourceEndIndex;
                sourceEndIndex = spanStart + linkText.length();
                text_.setSpan(currentNxLink, spanStart, sourceEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                source = description.substring(sourceEndIndex);
            }
        }
        return text_;
    }

    public static void setDescription(String description, TextView textView, final Context context) {
        NXLinkify.setDescription(description, textView, context, true);
    }

    public static void setDescription(String description, TextView textView, final Context context, boolean allowNxLinks) {
        NXLink.OnClickListener listener = new NXLink.OnClickListener() {
            @Override
            public void onClick(NXLink link) {
                if (link instanceof InvalidLink) {
                    SimpleAlertDialogBuilder.showInvalidURLDialog(context);
                } else {
                    final String url = link.getUrl();
                    final Intent intent;
                    final IntentBuilder intentBuilder = new IntentBuilder();
                    final boolean sendEmail = NavigationType.typeForUrl(url) == NavigationType.EMAIL;
                    // Web and email links build an intent from the url, and only web links are
                    // logged to analytics; a NullIntentException ends the click without starting
                    // anything. Any other link is treated as an NX url.
                    if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || sendEmail) {
                        if (!sendEmail) {
                            AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, url);
                        }
                        try {
                            intent = intentBuilder.buildIntentFromUrl(context, link.getUrl());
                            context.startActivity(intent);
                        } catch (NullIntentException e) {
                            return;
                        }
                    } else {
                        intent = intentBuilder.buildBaseActivityIntentFromNxUrl(context, link.getUrl());
                        context.startActivity(intent);
                    }
                }
            }
        };
        // Tags are rewritten before anchors are collected, so the anchor HTML matched later in
        // getSpannable is the rewritten form.
        description = ListTagHandler.overrideTags(description);
        List<NXLink> links = buildLinks(description, listener, allowNxLinks);
        Spannable text = getSpannable(links, description);
        textView.setText(StringUtility.trimTrailingWhitespace(text));
    }
}
