/*
 * Shows a web page in a dialog sized to 90% of the screen, with a close button that dismisses it.
 * onCreateView inflates the layout, sizes the inner panel and the window, then loads the URL
 * passed in the arguments under "Url". CustomWebViewClient keeps every navigation inside this
 * WebView, shows load and certificate errors as toasts, and tracks pageLoaded and redirecting
 * across page events.
 */
package com.brarovik.imageedit.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarovik.flo.R;

public class WebViewDialogFragment extends DialogFragment {
    WebView webView;
    Activity activity;
    /**
     * pageLoaded is cleared when a page starts and set when a page finishes outside a redirect.
     * redirecting marks a link followed before the current page finished.
     */
    boolean pageLoaded=true,redirecting=false;
    LinearLayout subParent;
    ImageView closeButton;

    View.OnClickListener closeClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            dismiss();
        }
    };

    /**
     * Takes 90% of the display, rounded down: a 1080 by 1920 screen gives a 972 by 1728 panel. The
     * cast requires sub_parent to sit inside a RelativeLayout.
     */
    private void applyDialogSize(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int dialogHeight=displaymetrics.heightPixels*90/100;
        int dialogWidth=displaymetrics.widthPixels*90/100;

        RelativeLayout.LayoutParams layPar = (RelativeLayout.LayoutParams) subParent.getLayoutParams();
        layPar.height=dialogHeight;
        layPar.width=dialogWidth;
        subParent.setLayoutParams(layPar);
    }
    /**
     * Sizes the window with the same 90% rule.
     */
    private void applyWindowSize(){
        // getDialog() must return a dialog here, so the fragment has to be shown as a dialog. An x
        // and y of 0 with CENTER gravity keep the window centred.
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int windowHeight = 90 * displaymetrics.heightPixels / 100;
        int windowWidth = 90 * displaymetrics.widthPixels / 100;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = windowWidth;
        windowParams.height = windowHeight;
        window.setAttributes(windowParams);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webview, container, false);
        // The cast requires the host activity to be a ClsFloProcessingActivity.
        activity=(ClsFloProcessingActivity)getActivity();
        webView = (WebView) v.findViewById(R.id.webview);
        subParent=(LinearLayout)v.findViewById(R.id.sub_parent);
        closeButton=(ImageView)v.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(closeClickListener);
        applyDialogSize();
        applyWindowSize();
        // The fragment's arguments must be set before it is shown; a null bundle throws
        // NullPointerException here.
        Bundle bundle = this.getArguments();
        String url = bundle.getString("Url");
        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // enable javascript
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.loadUrl(url);
        return v;
    }
    class CustomWebViewClient extends  WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if(!redirecting) {
                pageLoaded = true;
             }
             if( redirecting || !pageLoaded){

                 redirecting = false;

             }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded = false;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the WebView's error description as a short toast and takes no other action.
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // cancel() stops loading the page whose certificate failed; the toast only explains
            // why. A primary error other than the four listed keeps the generic message.
            handler.cancel();
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!pageLoaded) {
                redirecting = true;
            }
            pageLoaded = false;
            view.loadUrl(url);
            return true;
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replaces the activity set in onCreateView with the host activity, without the cast.
        activity=getActivity();
    }
}
