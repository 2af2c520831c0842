package ir.fennolin.suniar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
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

    @Test
    public void checkInternetNeedsConnectionWithoutVpn()
    {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(bridge.checkInternet());
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        assertFalse(bridge.checkInternet());
        assertEquals("اینترنت بر قرار نمی باشد و یا به VPN متصل هستید", ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(bridge.checkInternet());
    }

    @Test
    public void checkAccessWithoutLocationOffersRetryAndExit()
    {
        bridge.checkAccess();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, retry);
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getLocationGivesFixAndRefusesMockOrNone()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(51.5);
        fix.setLatitude(35.75);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals("51.5:35.75", bridge.getLocation());
        bridge.checkAccess();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fix.setMock(true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertNull(bridge.getLocation());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNull(bridge.getLocation());
    }

    @Test
    public void modesReloadWebApp()
    {
        bridge.supportMode("7", "a&b");
        assertEquals("http://localhost:8080/?mode=support&id=7&key=a%26b", shadowOf(webView).getLastLoadedUrl());
        bridge.merchantMode("m 1");
        assertEquals("http://localhost:8080/?mode=merchant&merchant=m%201", shadowOf(webView).getLastLoadedUrl());
        bridge.thirdPartMode("m2");
        assertEquals("http://localhost:8080/?mode=thirdParty&merchant=m2", shadowOf(webView).getLastLoadedUrl());
        bridge.loginOutSupportMode();
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getCurrentVersion()
    {
        assertEquals("1.0", bridge.getCurrentVersion());
    }

    @Test
    public void getIMEIGivesAndroidIdFromAndroid10()
    {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", bridge.getIMEI());
    }
}
