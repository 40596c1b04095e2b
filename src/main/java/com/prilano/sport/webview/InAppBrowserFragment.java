/*
 * Shows a web page inside the app: a WebView loads the URL from the hosting activity's intent,
 * under a custom action bar with back, forward, cancel/refresh and open-externally buttons.
 * onCreateView builds the view tree once and keeps it in _containerView, so later calls reuse it
 * and only rebuild the action bar, which belongs to the activity. The WebChromeClient's progress
 * callback drives updateProgress and updateNavigationButtons, which keep the progress bar, the
 * cancel/refresh icon and the enabled state of the history buttons in step with the page. Pause,
 * resume and destroy are forwarded to the WebView.
 */
package com.prilano.sport.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.web.WebViewUtils;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment
{
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;

    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    /**
     * Set from the "url" intent extra when the view is first built; the open-externally button
     * uses the WebView's current URL instead.
     */
    private String _url = null;

    public InAppBrowserFragment()
    {
        // Fills the @Inject fields from the application graph at construction, so they are ready
        // before onCreateView runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A progress of 100 means the page has finished loading, which matches the refresh
            // icon that updateProgress shows, so a tap reloads; below 100 the cancel icon is shown
            // and a tap stops the load.
            if (_webView.getProgress() == 100)
            {
                _webView.reload();
            }
            else
            {
                _webView.stopLoading();
            }
        }
    };
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webView.goBack();

            // Runs right after navigating so the buttons match the new history position without
            // waiting for a progress callback.
            updateNavigationButtons();
        }
    };
    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webView.goForward();

            updateNavigationButtons();
        }
    };
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Uses the page currently shown, which can differ from _url after the user follows
            // links.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuse path: the kept view may still sit in its previous container, and Android refuses
        // to add a view that already has a parent, so it is detached first.
        if (_containerView != null)
        {
            if (_containerView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup)_containerView.getParent()).removeView(_containerView);
            }

            // The action bar is rebuilt even on reuse because it lives in the activity, and its
            // buttons must be bound to this fragment's listeners.
            updateActionBar(inflater);

            return _containerView;
        }

        _containerView = (ViewGroup)inflater.inflate(R.layout.fragment_in_app_browser, null);

        _webView = (WebView)_containerView.findViewById(R.id.webview);
        _progressBar = (ProgressBar)_containerView.findViewById(R.id.progress_bar);

        // Must come after _webView is assigned, because updateActionBar reads the WebView's
        // history and progress.
        updateActionBar(inflater);

        // Apply the View Configuration settings to the webview
        _webViewUtils.applyViewerConfig(_webView);

        // Fits the page to the screen width and allows pinch zoom, while hiding the on-screen zoom
        // buttons.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
        _webView.setWebChromeClient(_webChromeClient);

        // Requires the activity's intent to carry extras with a "url" string; with no extras,
        // getExtras returns null and this line throws.
        _url = getActivity().getIntent().getExtras().getString("url");
        _webView.loadUrl(_url);

        return _containerView;
    }

    private void updateActionBar(LayoutInflater inflater)
    {
        ActionBar actionBar = getActivity().getActionBar();
        // Each setDisplayOptions call with value 0 clears only the flag in its mask, so these two
        // lines hide the home icon and the title and leave other options alone.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View customView = inflater.inflate(R.layout.action_bar_in_app_browser, null);
        actionBar.setCustomView(customView);

        _backButton = (ImageButton)customView.findViewById(R.id.back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton)customView.findViewById(R.id.forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        // Safe here because both history buttons are assigned just above.
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton)customView.findViewById(R.id.cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // Placed after _cancelRefreshButton is assigned, since updateProgress changes its icon;
        // this gives the new buttons the current load state when the action bar is rebuilt.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton)customView.findViewById(R.id.external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
     * Created with the fragment, so it already exists when onCreateView attaches it to the
     * WebView.
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    private void updateNavigationButtons()
    {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress)
    {
        // Progress callbacks can arrive while the fragment is not attached, and getResources needs
        // an attached fragment, so those updates are dropped.
        if (isAdded())
        {
            // Switches to the loading state only when the bar is hidden, so repeated progress
            // below 100 leaves it alone; for example 30 with the bar GONE shows the bar and the
            // cancel icon, a later 60 only moves the bar, and 100 hides it and shows refresh.
            if ((progress < 100) && (_progressBar.getVisibility() == View.GONE))
            {
                _progressBar.setVisibility(View.VISIBLE);

                _cancelRefreshButton.setImageResource(R.drawable.ic_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.cancel));
            }

            _progressBar.setProgress(progress);
            if (progress == 100)
            {
                _progressBar.setVisibility(View.GONE);

                _cancelRefreshButton.setImageResource(R.drawable.ic_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.refresh));
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // onPause can run before onCreateView has created the WebView, hence the null check.
        if (_webView != null)
        {
            _webView.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (_webView != null)
        {
            _webView.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        // Replaces the shown page with a blank one before the fragment goes away.
        _webView.loadUrl("about:blank");

        super.onDestroy();
    }
}
