package ir.fennolin.suniar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;

import ir.fennolin.suniar.activity.MainActivity;
import ir.fennolin.suniar.utility.JavaScriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of the bridge, called as the page calls them on the started MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    private MainActivity activity;
    private WebView webView;
    private JavaScriptInterface bridge;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void showToast()
    {
        bridge.showToast("سلام");
        assertEquals("سلام", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFileEnqueuesRequest()
    {
        bridge.downloadFile("http://localhost:8080/r.pdf", "r.pdf", "application/pdf", "sid=1", "گزارش");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse("http://localhost:8080/r.pdf"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=1")));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("r.pdf", request.getTitle());
        assertEquals("گزارش", request.getDescription());
        assertTrue(request.getDestination().getPath().endsWith("/Download/r.pdf"));
    }

    @Test
    public void getDeviceNameLeavesOutRepeatedManufacturer()
    {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("SM-A505F");
        assertEquals("Samsung SM-A505F", bridge.getDeviceName());
        ShadowBuild.setModel("Samsung Galaxy A50");
        assertEquals("Samsung Galaxy A50", bridge.getDeviceName());
    }

    @Test
    public void getTokenIsStable()
    {
        assertFalse(bridge.getToken().isEmpty());
        assertEquals(bridge.getToken(), bridge.getToken());
    }

    @Test
    public void linkOpensOutside()
    {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/help");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/help"), intent.getData());
    }
}
