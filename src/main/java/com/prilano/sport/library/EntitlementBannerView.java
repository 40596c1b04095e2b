/*
 * Web view that shows a bundled banner page, which can call into native code through a
 * LibraryApiMediator. The constructor injects WebViewUtils and applies the viewer settings. Once
 * inflated, the view loads the page, turns off long presses and scrollbars, and consumes every
 * touch event.
 */
package com.prilano.sport.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.jsapi.LibraryApiMediator;
import com.prilano.sport.web.DpsWebChromeClient;
import com.prilano.sport.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {

    @Inject
    WebViewUtils _webViewUtils;

    public EntitlementBannerView (Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        // Runs only after inject, because _webViewUtils is null until the graph fills it.
        _webViewUtils.applyViewerConfig(this);

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate () {
        // The bridge is added before loadUrl so the object is present when the page loads.
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Returning true consumes long presses, so the WebView's default long-press handling never
        // starts.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);
        setWebChromeClient(new DpsWebChromeClient());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // moves and scrolls are swallowed so the banner stays fixed
        if((event.getAction() != MotionEvent.ACTION_MOVE) && (event.getAction() != MotionEvent.ACTION_SCROLL)){
            super.onTouchEvent(event);
        }

        // Every event counts as handled, including the moves that are kept from the WebView.
        return true;
    }

}
