/*
 * Shows a web page in a WebView inside a layout that slides in from the left, and blanks the page
 * once the layout slides back out. Construction sets up the WebView and posts to the terms
 * endpoint. Finished pages and link navigations are passed to doSuccessOrFailed, a public hook
 * that a subclass may override to take over a URL. The two flags stop the hook from being
 * consulted once either is set.
 */
package com.solneria.unipass.cardinfo;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solneria.unipass.FromLeftLayoutParent;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

/**
 * Handles AszfViewHandler layout, both IN & OUT
 *
 * Shows the terms page in an in-app WebView and clears it when the layout slides back out.
 */
public class AszfViewHandler extends FromLeftLayoutParent
{

    private final WebView webview;
    private boolean successHappened;
    private boolean failedHappened;

    public AszfViewHandler(final MainActivity activity)
    {
        // The container is looked up through the activity's fragment view, so that view must
        // already exist when this handler is built.
        super((LinearLayout)activity.unipassInstatiator.unipassFragment.unipassView.findViewById(R.id.topup_layout), activity, R.string.aszf);
        // newLayout is inherited from the parent class and is used here only after the super
        // constructor has run.
        this.webview=(WebView)this.newLayout.findViewById(R.id.topup_webview);
        this.webview.setVisibility(View.VISIBLE);
        this.webview.setWebChromeClient(new WebChromeClient());
        this.webview.getSettings().setBuiltInZoomControls(true);
        this.webview.getSettings().setDisplayZoomControls(false);
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.getSettings().setDomStorageEnabled(true);
        this.webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {}

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Once either flag is set, finished pages are no longer passed to the hook.
                if (AszfViewHandler.this.successHappened || AszfViewHandler.this.failedHappened)
                {
                    return;
                }
                AszfViewHandler.this.doSuccessOrFailed(view,url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the URL on its own, so the URL is
                // loaded here instead, unless the hook returned true and took it over.
                if (AszfViewHandler.this.successHappened || AszfViewHandler.this.failedHappened || !AszfViewHandler.this.doSuccessOrFailed(view,url))
                {
                    view.loadUrl(url);
                }
                return true;
            }});
        // The empty body still makes this a POST request rather than a GET.
        this.webview.postUrl("https://payments.example/services/terms.php",new byte[0]);
    }

    /**
     * Returning false means every navigation sent to this hook is loaded normally.
     */
    public boolean doSuccessOrFailed(final WebView view, final String url)
    {
        return false;
    }

    @Override
    public void afterOnAnimationEndBack()
    {
        // Loading about:blank drops the old page, so the next opening does not briefly show it.
        this.webview.setVisibility(View.GONE);
        this.resetWebview();
    }

    public void resetWebview()
    {
        this.webview.loadUrl("about:blank");
    }
}
