/*
 * Runs a login flow for the URL in the launching intent's "com.garsavo.opmw.openid.url" extra,
 * either in an embedded WebView or, when the URL carries "?external=y", in a Chrome custom tab. In
 * the WebView path a WebViewClient watches navigations for a "/opmgw/nonce/" address and returns
 * it as the "url" result, while the cancel button and any key not consumed by going back return
 * "stop" instead. The stop flag, set only by cancel, keeps a nonce navigation seen after
 * cancelling from producing a "url" result, and the page-started and page-loaded flags drive the
 * progress overlay.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.util.Logger;

/**
 * Hosts a login page for the URL in the "com.garsavo.opmw.openid.url" extra. It ends with
 * RESULT_OK and either a "url" extra holding the nonce URL or "stop" set to true, plus every extra
 * of the launching intent.
 */
public class AuthWebView extends OnPointFragmentActivity {

    public static final String DEFAULT_ENCODING = "UTF-8";

    private static final String LOG_TAG = "AuthWebView";
    private static final boolean DBG = false;
    /**
     * True between onPageStarted and the next onPageFinished; onPageFinished hides the progress
     * overlay only while this is set.
     */
    private boolean pageStarted = false;
    /**
     * Set once a started page has finished, so both flags are false only before the first page
     * starts.
     */
    private boolean pageLoaded = false;
    /**
     * Set only by the cancel button, after which nonce URLs no longer produce a result.
     */
    private boolean stop = false;

    private ApplicationState rec;
    private WebView browser;
    private Button openidCancelBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rec = (ApplicationState) getApplication();
        setContentView(R.layout.authwebview);
        setTitle(rec.phrases.getPhrase("openid_logging_in"));

        openidCancelBtn = findViewById(R.id.openid_cancel);
        openidCancelBtn.setText(rec.phrases.getPhrase("cancel"));
        openidCancelBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Marks the stop first so that a nonce navigation reported after this click does
                // not set a "url" result in its place.
                requestStop();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("stop", true);
                // Every extra of the launching intent, including the openid URL, is added after
                // "stop", so a launching extra with the same key would replace it.
                resultIntent.putExtras(getIntent());
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        Intent i = getIntent();
        if (i.hasExtra("com.garsavo.opmw.openid.url")) {
            String url = i.getStringExtra("com.garsavo.opmw.openid.url");

            if (url.contains("?external=y")) {

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(Color.DKGRAY);

                CustomTabsIntent customTabsIntent = intentBuilder.build();
                // Pinning the package restricts the tab to Chrome, and the referrer names this app
                // as an android-app URI.
                customTabsIntent.intent.setPackage("com.android.chrome");
                customTabsIntent.intent.putExtra(android.content.Intent.EXTRA_REFERRER, Uri.parse("android-app://" + rec.getPackageName()));

                // The tab is launched from the application's active activity and this activity
                // stays open without a WebView, so browser remains null.
                customTabsIntent.launchUrl(rec.getActiveActivity(), Uri.parse(url.replace("?external=y", "")));

            } else {
                // browser is assigned inside the condition; if the layout has no webview nothing
                // is loaded and only the cancel button is left.
                if ((browser = (WebView) findViewById(R.id.webview)) != null) {

                    browser.getSettings().setJavaScriptEnabled(true);
                    browser.getSettings().setDomStorageEnabled(true);
                    browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    browser.getSettings().setSupportZoom(true);
                    browser.getSettings().setBuiltInZoomControls(true);
                    browser.getSettings().setLoadsImagesAutomatically(true);
                    browser.getSettings().setAllowFileAccess(true);

                    // Pages are requested with the connector's user agent string instead of the
                    // WebView default.
                    browser.getSettings().setUserAgentString(rec.connector.getUserAgent());

                    browser.setWebViewClient(new WebViewClient() {

                        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                            // Any certificate error cancels the request, so such a page does not
                            // load and the user is not asked to continue.
                            handler.cancel();
                        }

                        public void onLoadResource(WebView view, String url) {
                            // Both flags are false only before the first page has started, so the
                            // view is cleared only for .html or .htm resources loaded in that
                            // window.
                            if (!isPageStarted() && !isPageLoaded()) {
                                if (url.endsWith(".html") || url.endsWith(".htm")) {
                                    view.clearView();
                                }

                            }
                        }

						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);

							// Only a finish that follows a start hides the overlay and marks the
							// page loaded; a repeated finish call changes nothing.
							if (isPageStarted()) {
								setPageStarted(false);
								setPageLoaded(true);

                                ((LinearLayout) findViewById(R.id.progress_container)).setVisibility(View.GONE);
							}
						}

                        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);


                            // Nonce URLs are checked here as well as in shouldOverrideUrlLoading,
                            // which the WebView does not call for loads started by loadUrl;
                            // finish() does not return, so the overlay is still shown and the
                            // flags still set.
                            if (url.contains("/opmgw/nonce/") && !isStop()) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("url", url);
                                resultIntent.putExtras(getIntent());
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }

                            ((TextView) findViewById(R.id.wait_text)).setText(getRec().phrases.getPhrase("loading_wait"));
                            ((LinearLayout) findViewById(R.id.progress_container)).setVisibility(View.VISIBLE);

                            setPageStarted(true);
                            setPageLoaded(false);
                        }

                        public void onReceivedError(WebView view, int errorCode,
                                                    String description, String failingUrl) {
                            // Errors are only logged; the activity stays open and the user can
                            // still cancel.
                            Logger.log(LOG_TAG, errorCode + ": " + description);
                        }

                        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                            // Builds a username and password dialog with OK as button 0 and Cancel
                            // as button 1, while button 2 is disabled with empty text.
                            Bundle dialogBundle = new Bundle();
                            dialogBundle.putString("title", host);
                            dialogBundle.putString("description", realm);
                            dialogBundle.putString("username_label", getRec().phrases.getPhrase("username"));
                            dialogBundle.putString("message", getRec().phrases.getPhrase("password"));
                            dialogBundle.putBoolean("password", true);
                            dialogBundle.putBoolean("enable2", false);
                            dialogBundle.putString("button2text", "");
                            dialogBundle.putBoolean("enable1", true);
                            dialogBundle.putString("button1text", getRec().phrases.getPhrase("cancel"));
                            dialogBundle.putBoolean("enable0", true);
                            dialogBundle.putString("button0text", getRec().phrases.getPhrase("ok"));
                            dialogBundle.putString("default_text", "");

                            final CustomDialogFragment newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_USERNAME_PASSWORD, dialogBundle);


                            newFragment.subscribeToDialogEvents(new DialogEventListener() {

                                @Override
                                public void onButtonClicked(int button, Bundle bundle) {
                                    // Any other button index is ignored, leaving both the handler
                                    // and the dialog untouched.
                                    switch (button) {
                                        case 0:
                                            // In the dialog's result bundle input2_text holds the
                                            // password field and input_text the username field.
                                            String password = bundle.getString("input2_text");
                                            String username = bundle.getString("input_text");

                                            handler.proceed(password, username);

                                            newFragment.dismiss();
                                            break;

                                        case 1:
                                            handler.cancel();
                                            newFragment.dismiss();
                                            break;
                                    }
                                }
                            });


                            newFragment.show(getSupportFragmentManager(), "dialog49");
                        }

                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                String url) {

                            Logger.log(LOG_TAG, "Url is " + url);

                            // Returning true keeps the WebView from loading a nonce URL even after
                            // cancel, while the result is set only if cancel has not been pressed;
                            // other URLs return false and load normally.
                            if (url.contains("/opmgw/nonce/")) {
                                if (!isStop()) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("url", url);
                                    resultIntent.putExtras(getIntent());
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }

                                return true;
                            }

                            return false;
                        }
                    });

                    try {
                        browser.loadUrl(url);
                    } catch (Exception e) {
                    }

                }
            }
        } else {
            // Without the URL extra the activity closes at once with no result set, so the caller
            // receives RESULT_CANCELED.
            finish();
        }
    }

    protected ApplicationState getRec() {
        return rec;
    }


    protected boolean isPageStarted() {
        return pageStarted;
    }

    protected void setPageStarted(boolean pageStarted) {
        this.pageStarted = pageStarted;
    }

    protected boolean isPageLoaded() {
        return pageLoaded;
    }

    protected void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    private boolean isStop() {
        return stop;
    }

    private void requestStop() {
        stop = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and only when there is no history left, or no
        // WebView, does it fall through to the stop result.
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            // browser stays null when the page was opened in a custom tab
            if (browser != null && browser.canGoBack()) {
                browser.goBack();
                return true;
            }

        }

        // Reached for every key not consumed by going back, not only back, so any such key sets
        // the stop result before the superclass handles it.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("stop", true);
        resultIntent.putExtras(getIntent());
        setResult(RESULT_OK, resultIntent);

        return super.onKeyDown(keyCode, event);
    }
}
