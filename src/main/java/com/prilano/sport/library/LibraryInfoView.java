/*
 * Fills two optional text views with HTML messages from string resources. It turns their links
 * into spans that report the link's URL to a listener instead of following it. onFinishInflate
 * finds the views, enables link clicks and sets the text, and setTextViewHTML and
 * makeLinkClickable do the span swap.
 */
package com.prilano.sport.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilano.sport.R;

/**
 * Shows a sign-in message and a learn-more message; clicks on their links are
 * reported to the {@link OnLinkClickListener}.
 */
public class LibraryInfoView extends LinearLayout {

    public interface OnLinkClickListener {
        void onClick(String link);
    }

    /**
     * Read at click time, so it may be set after inflation. While it is null, link clicks do
     * nothing.
     */
    private OnLinkClickListener _onLinkClickListener;

    private TextView _signInTextView;
    private TextView _learnMoreTextView;

    public LibraryInfoView (Context context) {
        super(context);
    }

    public LibraryInfoView (Context context, AttributeSet attr) {
        super(context, attr);
    }

    public LibraryInfoView (Context context, AttributeSet attr, int styleId) {
        super(context, attr, styleId);
    }

    public void setOnLinkClickListener (OnLinkClickListener onLinkClickListener) {
        _onLinkClickListener = onLinkClickListener;
    }

    @Override
    protected void onFinishInflate() {
        _signInTextView = (TextView) findViewById(R.id.library_info_view_msg);
        // Either message view may be missing from the layout; a missing one is skipped.
        if (_signInTextView != null) {
            // Without a link movement method, clickable spans in a TextView do not receive taps.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String signInMessage = getResources().getString(R.string.sign_in_message);
            setTextViewHTML(_signInTextView, signInMessage);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.library_info_view_learn_more);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
            String learnMoreMsg = getResources().getString(R.string.learn_more_message);
            setTextViewHTML(_learnMoreTextView, learnMoreMsg);
        }
    }

    protected void setTextViewHTML(TextView text, String html){
        // Html.fromHtml returns a spanned sequence that may not be mutable. Copying it into a
        // SpannableStringBuilder lets its spans be replaced.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Only URLSpans, which come from anchor tags, are collected. A message without links is
        // set unchanged apart from the copy.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for(final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }

        text.setText(strBuilder);
    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same range and with the same flags, so
     * the link covers the same text.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan keeps its default click action, opening the URL, from running
        // alongside the listener.
        strBuilder.removeSpan(span);
    }

}
