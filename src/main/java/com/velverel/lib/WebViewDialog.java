/*
 * Shows a full-screen translucent dialog whose WebView loads one URL with JavaScript enabled, with
 * a separate progress dialog shown while each page loads. A private WebViewClient watches
 * navigation: the delegate's checkRedirectUrl can stop a page and dismiss the dialog, and load or
 * SSL errors dismiss it and call the delegate's closeWebView. When closable, the back and close
 * buttons and the hardware back key step back through history or close. Otherwise the button bar
 * is hidden. onCreate creates the spinner before setUpWebView installs the client that shows it,
 * and it must request its window feature before setUpWebView sets the content view.
 */
package com.velverel.lib;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.valrelin.clashofwars.R;

public class WebViewDialog extends Dialog {
    private String requestUrl;
    private boolean closable;
    private WebView mWebView;
    private ProgressDialog mSpinner;
    private WebViewDialogDelegate delegate;

    public WebViewDialog(Context context, String url, WebViewDialogDelegate delegate, boolean closable) {
        // The fields are only stored here; the spinner and WebView are built later in onCreate.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        requestUrl = url;
        this.delegate = delegate;
        this.closable = closable;
    }

    /**
     * Gets the dialog's delegate from setUpWebView and keeps it in its own field.
     */
    private class CSWebViewClient extends WebViewClient {
        private WebViewDialogDelegate clientDelegate;

        private CSWebViewClient(WebViewDialogDelegate delegate) {
            super();
            this.clientDelegate = delegate;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // A null delegate is skipped, and the dialog is still dismissed.
            if (null != clientDelegate) clientDelegate.closeWebView();
            WebViewDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 跳转处理
            if (null != clientDelegate && clientDelegate.checkRedirectUrl(url)) {
                // On a match the page is stopped and the dialog dismissed, but on this path the
                // spinner is not shown and closeWebView is not called.
                view.stopLoading();
                WebViewDialog.this.dismiss();
                return ;
            }

            super.onPageStarted(view, url, favicon);
            // mSpinner is non-null here because onCreate creates it before setUpWebView installs
            // this client.
            WebViewDialog.this.mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The guard covers pages whose start returned early without showing the spinner.
            if (WebViewDialog.this.mSpinner.isShowing()) {
                WebViewDialog.this.mSpinner.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling rejects the page with the certificate error instead of loading it, and
            // the dialog then closes as it does on a load error.
            handler.cancel();

            if (null != clientDelegate) clientDelegate.closeWebView();
            WebViewDialog.this.dismiss();
        }
    }

    /**
     * Teardown exceptions are swallowed so that dismiss and the delegate call still run. Setting
     * mWebView to null makes later back presses a no-op and lets a second close skip destroy.
     */
    private void onClose() {
        try {
            mSpinner.dismiss();
            if (null != mWebView) {
                mWebView.stopLoading();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
        }

        dismiss();
        if (null != delegate) delegate.closeWebView();
    }

    private void onBack() {
        if (null == mWebView) return ;
        // Back walks the page history first and closes only when there is nothing left to go back
        // to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            onClose();
        }
    }

    private void setUpWebView() {
        // The layout must be set before the findViewById lookups below, or they would find no
        // views.
        this.setContentView(R.layout.webview_fullscreen);

        mWebView = findViewById(R.id.webview);
        Button mBack = findViewById(R.id.back);
        Button mClose = findViewById(R.id.close);

        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The client is set before loadUrl so that the first navigation also reaches onPageStarted
        // and the redirect check.
        mWebView.setWebViewClient(new CSWebViewClient(delegate));
        mWebView.loadUrl(requestUrl);

        if (closable) {
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBack();
                }
            });

            mClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClose();
                }
            });
        }
        else {
            // Non-closable mode hides the container, so neither button can be pressed.
            findViewById(R.id.relayout).setVisibility(View.GONE);

            // A down event triggers performClick. Returning true only for move events swallows
            // drags so the page cannot be scrolled, while taps still reach the WebView.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent mevent) {
                    if (mevent.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performClick();
                    }
                    return (mevent.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }

        mWebView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The spinner is built here, before setUpWebView, because the client shows and dismisses
        // it.
        mSpinner = new ProgressDialog(this.getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        if (closable) {
            // The same listener is put on both the spinner and the dialog, so back works whichever
            // one has key focus. Returning true consumes the key.
            DialogInterface.OnKeyListener mkeyDown = new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
            };

            mSpinner.setOnKeyListener(mkeyDown);
            setOnKeyListener(mkeyDown);
        }
        else {
            // Without a key listener, back cannot dismiss the spinner either.
            mSpinner.setCancelable(false);
            setCancelable(false);
        }

        // requestWindowFeature has to run before setContentView, which setUpWebView calls next.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        // The window resizes when the soft keyboard opens, so page input fields stay visible.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setUpWebView();
    }

    public void setTitle(String title) {
        // The title view is looked up by an id from another package's R class. The layout set in
        // setUpWebView must contain it, so call this only after onCreate.
        TextView titleView = findViewById(com.facebook.R.id.title);
        titleView.setText(title);
    }

    /**
     * checkRedirectUrl is asked on every page start, and a true result stops loading and closes
     * the dialog. closeWebView is called when the dialog closes through the close path or an
     * error.
     */
    public interface WebViewDialogDelegate {
        void closeWebView();
        boolean checkRedirectUrl(String redirectUrl);
    }
}
