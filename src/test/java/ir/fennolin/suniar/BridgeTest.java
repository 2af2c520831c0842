/*
 * Robolectric tests that, before each test, start a fresh MainActivity from the package's launch
 * intent and take the WebView and its Android bridge object out of the view tree. Each test calls
 * bridge or activity methods and then checks their effects through shadows: the last loaded URL,
 * the latest toast or dialog, queued downloads, started intents, permission requests and evaluated
 * script. Several tests need the main looper idled so that posted work, dialogs and broadcasts
 * take effect before the asserts.
 */
package ir.fennolin.suniar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import ir.fennolin.suniar.activity.MainActivity;
import ir.fennolin.suniar.utility.JavaScriptInterface;
import ir.fennolin.suniar.utility.MyAppWebViewClient;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher does, from the package's launch intent, and calls
 * the jobs of the bridge as the page calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    private Intent launch;
    private MainActivity activity;
    private WebView webView;
    private JavaScriptInterface bridge;

    @Before
    public void start()
    {
        // The launch intent is resolved from the manifest, so the first test also checks that
        // MainActivity is the launcher activity.
        launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.fennolin.suniar");
        // setup runs create, start and resume, so onCreate has already loaded the page and
        // registered the SMS receiver.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The WebView is the only child of the content frame because onCreate passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Fetches the object that onCreate registered under the name Android.
        bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void launcherStartsWebAppWithBridge()
    {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The test build's app_url must be this address; the mode tests expect the same base.
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge instanceof JavaScriptInterface);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MyAppWebViewClient);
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
        // Arguments are URL, file name, MIME type, cookies and a description, in that order.
        bridge.downloadFile("http://localhost:8080/r.pdf", "r.pdf", "application/pdf", "sid=1", "گزارش");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse("http://localhost:8080/r.pdf"), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=1")));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("r.pdf", request.getTitle());
        assertEquals("گزارش", request.getDescription());
        // DIRECTORY_DOWNLOADS is the folder named Download.
        assertTrue(request.getDestination().getPath().endsWith("/Download/r.pdf"));
    }

    @Test
    public void getDeviceNameLeavesOutRepeatedManufacturer()
    {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("SM-A505F");
        // The model does not begin with the manufacturer, so the two are joined with a space.
        assertEquals("Samsung SM-A505F", bridge.getDeviceName());
        ShadowBuild.setModel("Samsung Galaxy A50");
        // Here the model already begins with Samsung, so the model is returned alone.
        assertEquals("Samsung Galaxy A50", bridge.getDeviceName());
    }

    @Test
    public void getTokenIsStable()
    {
        assertFalse(bridge.getToken().isEmpty());
        // Two calls must give the same token.
        assertEquals(bridge.getToken(), bridge.getToken());
    }

    @Test
    public void linkLoadsInWebViewOtherSchemesOpenOutside()
    {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "https://example.com/help");
        // An https link is loaded in the WebView itself and starts no other activity.
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        client.shouldOverrideUrlLoading(webView, "tel:021");
        // A tel: link is handed to another app through an intent carrying the same URI.
        assertEquals(Uri.parse("tel:021"), shadowOf(activity).getNextStartedActivity().getData());
        // From here startActivity throws when no activity can handle the intent, so the next call
        // passes only if the client handles that failure without crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:021");
    }

    @Test
    public void checkInternetNeedsConnectionWithoutVpn()
    {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default connectivity has a connected active network without VPN transport.
        assertTrue(bridge.checkInternet());
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Marking the active network as a VPN must make checkInternet false and show the warning
        // toast.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        assertFalse(bridge.checkInternet());
        assertEquals("اینترنت بر قرار نمی باشد و یا به VPN متصل هستید", ShadowToast.getTextOfLatestToast());
        // With no active network info the check fails through the connection test instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(bridge.checkInternet());
    }

    @Test
    public void checkAccessWithoutLocationOffersRetryAndExit()
    {
        // No location permission is granted here, so checkAccess shows a dialog.
        bridge.checkAccess();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so the retry dialog appears.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, retry);
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button of the retry dialog must close the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getLocationGivesFixAndRefusesMockOrNone()
    {
        // Both location permissions are granted so that getLocation may read the providers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(51.5);
        fix.setLatitude(35.75);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The result puts longitude first and latitude second, split by a colon.
        assertEquals("51.5:35.75", bridge.getLocation());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // No location listener may be left registered once a fix has been delivered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        bridge.checkAccess();
        // With permission and an enabled provider, checkAccess shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fix.setMock(true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A fix marked as mock must give null.
        assertNull(bridge.getLocation());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both GPS and network providers off there is no fix, so the result is null.
        assertNull(bridge.getLocation());
    }

    @Test
    public void modesReloadWebApp()
    {
        bridge.supportMode("7", "a&b");
        // The value a&b is encoded as a%26b so the ampersand does not split the query.
        assertEquals("http://localhost:8080/?mode=support&id=7&key=a%26b", shadowOf(webView).getLastLoadedUrl());
        bridge.merchantMode("m 1");
        assertEquals("http://localhost:8080/?mode=merchant&merchant=m%201", shadowOf(webView).getLastLoadedUrl());
        // The bridge method is named thirdPartMode while the mode value in the URL is thirdParty.
        bridge.thirdPartMode("m2");
        assertEquals("http://localhost:8080/?mode=thirdParty&merchant=m2", shadowOf(webView).getLastLoadedUrl());
        bridge.loginOutSupportMode();
        // Logging out of support mode reloads the bare URL with no query.
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getCurrentVersion()
    {
        // Expects the test build's versionName to be 1.0.
        assertEquals("1.0", bridge.getCurrentVersion());
    }

    @Test
    public void getIMEIGivesAndroidIdFromAndroid10()
    {
        // READ_PHONE_STATE is not granted, so getIMEI must fall back to ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", bridge.getIMEI());
    }

    @Test
    public void downloadBlobWritesChosenFile()
    {
        // Flags 0 is Base64.DEFAULT; the decoded bytes are the UTF-8 text that must reach the
        // file.
        bridge.downloadBlob(Base64.encodeToString("گزارش".getBytes(UTF_8), 0), "r.pdf");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("r.pdf", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        // 101 is MainActivity.CREATE_FILE, the only code under which onActivityResult writes the
        // file.
        assertEquals(101, pick.requestCode);
        Uri chosen = Uri.parse("content://documents/r.pdf");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Makes opening an output stream on the chosen URI return this in-memory buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, file);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(chosen));
        // A cancelled picker must write nothing.
        assertEquals(0, file.size());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        // An OK result writes the decoded bytes, so the buffer reads back as the same text.
        assertEquals("گزارش", file.toString(UTF_8));
    }

    @Test
    public void openFileViewsThroughProvider()
    {
        // Makes the Downloads folder that openFile uses lie inside the shadow external storage
        // root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Registers the pdf extension so the MIME lookup in openFile finds a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        activity.openFile("r.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is reached through the FileProvider authority, not through a file path.
        assertEquals("content://ir.fennolin.suniar.provider/downloads/r.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void smsConsentHandsMessageToPage()
    {
        // No SMS arrives in the test, so the test sends the retrieval broadcast itself.
        bridge.startSmartUserConsent();
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")));
        // Delivers the broadcast to the receiver that onCreate registered.
        shadowOf(Looper.getMainLooper()).idle();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, new Intent());
        // A cancelled consent screen must run no script in the page.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "کد \"12\""));
        // The quotes inside the message arrive escaped inside one string literal.
        assertEquals("onSmsReceived(\"کد \\\"12\\\"\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void setPermissionAsksOnlyForMissing()
    {
        bridge.setPermission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission request must use request code 2 and ask for exactly these three
        // permissions.
        assertEquals(2, asked.requestCode);
        String[] media = {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        assertArrayEquals(media, asked.requestedPermissions);
        assertFalse(bridge.checkPermission(3));
        shadowOf(activity.getApplication()).grantPermissions(media);
        assertTrue(bridge.checkPermission(1) && bridge.checkPermission(2) && bridge.checkPermission(3));
        // checkPermission(4) stays false even after the three media permissions are granted.
        assertFalse(bridge.checkPermission(4));
        bridge.setPermission();
        // Once all are granted, setPermission must make no new request, so the last request is
        // still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageMediaRequestIsGranted()
    {
        // A one-element array serves as a holder that the anonymous request can write into.
        final String[][] granted = new String[1][];
        final String[] media = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest()
        {
            public Uri getOrigin()
            {
                return null;
            }

            public String[] getResources()
            {
                return media;
            }

            public void grant(String[] resources)
            {
                granted[0] = resources;
            }

            public void deny()
            {
            }
        });
        // The chrome client must grant exactly the resources the page asked for.
        assertArrayEquals(media, granted[0]);
    }
}
