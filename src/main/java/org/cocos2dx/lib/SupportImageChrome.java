/*
 * A WebView chrome client that lets a page save a PNG through the system document picker. The page
 * calls save with base64 data, which is decoded, size-checked and parked in static fields together
 * with its owner. run then checks the page URL on the UI thread and starts the picker. The
 * activity's result handling must pass the outcome to result, which writes the bytes and reports
 * status 1 for saved, 0 for cancelled or -1 for failed to the page.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.OutputStream;

public class SupportImageChrome extends WebChromeClient implements Runnable {
    // Request code for the document picker.
    private static final int REQ = 61201;
    /**
     * 12 MiB of base64 text can decode to about 9 MiB (12582912 × 3 / 4 = 9437184), so the decoded
     * 8 MiB limit is checked separately.
     */
    private static final int MAX_ENCODED = 12 * 1024 * 1024;
    private static final int MAX_PNG = 8 * 1024 * 1024;
    /**
     * Static, so only one save can be pending across all instances; cancel clears this field and
     * owner together.
     */
    private static byte[] pending;
    private static SupportImageChrome owner;

    private WebView view;

    public SupportImageChrome(WebView view) {
        this.view = view;
    }

    public static void cancel() {
        pending = null;
        owner = null;
    }

    private void notifyResult(int status) {
        view.loadUrl("javascript:window.onSupportImageSaved&&window.onSupportImageSaved(" + status + ")");
    }

    /**
     * Returns false for other request codes so the caller can handle them. State is cleared before
     * writing so a later save is not blocked.
     */
    public static boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ) return false;

        SupportImageChrome chrome = owner;
        byte[] body = pending;
        cancel();
        if (chrome == null || body == null) return true;

        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data == null ? null : data.getData();
            OutputStream stream = null;
            try {
                if (uri != null) {
                    stream = Cocos2dxHelper.getActivity().getContentResolver()
                            .openOutputStream(uri);
                }
                // A missing URI or a null stream from the resolver counts as failure.
                if (stream == null) throw new Exception();
                stream.write(body);
                stream.close();
                chrome.notifyResult(1);
                return true;
            } catch (Exception ignored) {
                if (stream != null) try {
                    stream.close();
                } catch (Exception ignored2) {
                }
            }
            chrome.notifyResult(-1);
        } else {
            chrome.notifyResult(0);
        }
        return true;
    }

    @Override
    public void run() {
        String url = view.getUrl();
        // WebView methods must run on the UI thread, which is why the page prefix is checked here
        // and not in save.
        if (url == null || !url.startsWith("https://www.game-server.example/player-support/")) {
            cancel();
            notifyResult(-1);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, "850客服图片.png");
            Cocos2dxHelper.getActivity().startActivityForResult(intent, REQ);
        } catch (Exception ignored) {
            cancel();
            notifyResult(-1);
        }
    }

    @JavascriptInterface
    public void save(String encoded) {
        // Returns without a result while another save is pending or the text is too large.
        if (encoded == null || pending != null || encoded.length() > MAX_ENCODED) return;
        try {
            // Malformed base64 makes decode throw, which is caught below.
            byte[] body = Base64.decode(encoded, Base64.DEFAULT);
            if (body.length > MAX_PNG) return;
            pending = body;
            owner = this;
            Cocos2dxHelper.getActivity().runOnUiThread(this);
        } catch (Exception ignored) {
            cancel();
        }
    }
}
