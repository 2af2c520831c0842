/*
 * Keeps web links inside the same WebView and hands every other scheme, such as tel: or mailto:,
 * to an external app through ACTION_VIEW.
 */
package ir.fennolin.suniar.utility;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyAppWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // startsWith("http") also matches https.
        if (url.startsWith("http")) {
            view.loadUrl(url);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true even when no app handles the link, so the WebView never loads it itself.
        return true;
    }
}
