/*
 * Shows the card top-up page in a slide-in WebView. The constructor turns on JavaScript and DOM
 * storage, then builds a URL query from the total, card number, session id, encoded holder name
 * and an optional email, and posts it with an empty body. The custom client sends every navigation
 * and every finished page through doSuccessOrFailed. Leaving the screen hides the view and loads a
 * blank page.
 */
package com.solneria.unipass.cardinfo;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.FromLeftLayoutParent;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.R;

public class TopupViewHandler extends FromLeftLayoutParent {
    private final WebView webview;
    /**
     * Once either flag is set, later link clicks are swallowed and finished pages are no longer
     * checked.
     */
    private boolean successHappened;
    private boolean failedHappened;

    public TopupViewHandler(MainActivity mainActivity, String cardname, String total, final String cardno, String email) {
        super((LinearLayout) mainActivity.unipassInstatiator.unipassFragment.unipassView.findViewById(R.id.topup_layout), mainActivity, R.string.topup_title);
        webview = (WebView) newLayout.findViewById(R.id.topup_webview);
        webview.setVisibility(View.VISIBLE);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);


        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView myWebView, String url) {
                // Because this always returns true, the WebView never navigates on its own. The
                // URL is loaded here only when no flag is set and doSuccessOrFailed did not handle
                // it.
                boolean returnValue = successHappened || failedHappened;

                if (!returnValue)
                    returnValue = doSuccessOrFailed(myWebView, url);
                if (!returnValue)
                    myWebView.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finished pages are checked as well, because not every page load passes through
                // shouldOverrideUrlLoading (the initial postUrl, for example).
                boolean returnValue = successHappened || failedHappened;
                if (!returnValue) {
                    returnValue = doSuccessOrFailed(view, url);
                }
            }
        });
        // The holder name and email are encoded with DekaMethods.getEncoded. The total, card
        // number and session id are appended as given.
        String urlAppend = "https://pay.example/balance/pay_login?intro=1&totalprice=" + total + "&cardno=" + cardno + "&sid=" + mainActivity.sid + "&cardholdername=" + DekaMethods.getEncoded(cardname);
        if (email != null && !email.equals("")) {
            urlAppend += "&email=" + DekaMethods.getEncoded(email);
        }

        // The parameters travel in the URL, and the POST body is an empty byte array.
        webview.postUrl(urlAppend, new byte[0]);
    }

    @Override
    public void afterOnAnimationEndBack() {
        webview.setVisibility(View.GONE);
        // Loading about:blank replaces the current page before the view is reused.
        resetWebview();
    }

    public void resetWebview() {
        webview.loadUrl("about:blank");
    }

    /**
     * Returns false for every URL, so shouldOverrideUrlLoading loads each link itself.
     */
    public boolean doSuccessOrFailed(WebView myWebView, String url)
    {
        return false;
    }
}
