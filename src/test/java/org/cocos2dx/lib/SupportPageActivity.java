/*
 * Hosts the support page as the engine activity would: it registers itself with Cocos2dxHelper,
 * installs one SupportImageChrome as both the WebView's chrome client and its SupportImage script
 * interface, and forwards activity results to it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Example host: the engine activity's part in joining SupportImageChrome to the support page. */
public class SupportPageActivity extends Activity {
    /**
     * Package-private so the tests can reach the WebView's shadow.
     */
    WebView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        view = new WebView(this);
        SupportImageChrome chrome = new SupportImageChrome(view);
        view.setWebChromeClient(chrome);
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(chrome, "SupportImage");
        view.loadUrl(getIntent().getDataString());
        setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded; result returns false for codes that are not its own.
        SupportImageChrome.result(requestCode, resultCode, data);
    }
}
