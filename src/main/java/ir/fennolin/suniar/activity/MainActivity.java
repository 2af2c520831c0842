/*
 * Shows the web app in a full-screen WebView and exposes a bridge object to page script, and gives
 * that bridge methods to check the network, rebuild the page URL with mode parameters, read the
 * version and a device id, and open downloaded files. Saving a file takes two steps:
 * setFileContent stores the bytes, then a document picker started with CREATE_FILE returns to
 * onActivityResult, which writes them to the chosen document. SMS consent also returns through
 * onActivityResult, which passes the message to the page's onSmsReceived function.
 */
package ir.fennolin.suniar.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.json.JSONObject;

import ir.fennolin.suniar.R;
import ir.fennolin.suniar.utility.JavaScriptInterface;
import ir.fennolin.suniar.utility.MyAppWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends Activity
{
    /**
     * Public so that code outside this class can start a document picker with this request code;
     * only a result with this code makes onActivityResult write fileContent.
     */
    public static final int CREATE_FILE = 101;
    private static final int SMS_CONSENT = 102;

    private WebView webView;
    /**
     * Kept between setFileContent and the picker's result; a later setFileContent before that
     * result replaces what gets written.
     */
    private byte[] fileContent;

    /**
     * Registered in onCreate and unregistered in onDestroy; a broadcast without a consent intent
     * extra is ignored.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent consent = intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consent != null)
            {
                // Started for a result so the user's answer comes back to onActivityResult under
                // SMS_CONSENT.
                startActivityForResult(consent, SMS_CONSENT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MyAppWebViewClient());
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onPermissionRequest(PermissionRequest request)
            {
                // Grants exactly the resources the page asked for, without asking the user, so a
                // page request for camera or microphone is not refused here.
                request.grant(request.getResources());
            }
        });
        // Page script reaches the bridge as the global object named Android.
        webView.addJavascriptInterface(new JavaScriptInterface(this, this), "Android");
        setContentView(webView);
        // Exported because the broadcast comes from Play services, another app; it is registered
        // before the page loads, so it is ready before the page can ask for consent.
        ContextCompat.registerReceiver(this, smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), ContextCompat.RECEIVER_EXPORTED);
        webView.loadUrl(getString(R.string.app_url));
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; the receiver holds a reference to this
        // activity.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    public boolean isInternetAvailable()
    {
        // getActiveNetworkInfo gives null when there is no default network, which yields false.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isVpnConnect()
    {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // A null capabilities object, as when no active network is known, counts as no VPN.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public void exitImmediately()
    {
        // Closes this activity and every activity below it in the same task.
        finishAffinity();
    }

    public void supportMode(String id, String key)
    {
        // For example, id 7 and key a&b give the query ?mode=support&id=7&key=a%26b.
        loadMode("mode", "support", "id", id, "key", key);
    }

    public void merchantMode(String merchant)
    {
        loadMode("mode", "merchant", "merchant", merchant);
    }

    public void thirdPartyMode(String merchant)
    {
        loadMode("mode", "thirdParty", "merchant", merchant);
    }

    public void loginOutSupportMode()
    {
        // With no parameters the page reloads at the bare app_url.
        loadMode();
    }

    /**
     * Reloads the web app with the given query parameters, as name and value pairs
     */
    private void loadMode(String... parameters)
    {
        Uri.Builder builder = Uri.parse(getString(R.string.app_url)).buildUpon();
        // Callers must pass an even number of strings, because the loop reads parameters[i + 1]
        // for every even i.
        for (int i = 0; i < parameters.length; i += 2)
        {
            // Encodes each name and value, so m 1 becomes m%201.
            builder.appendQueryParameter(parameters[i], parameters[i + 1]);
        }
        final String url = builder.build().toString();
        // Bridge calls can arrive on a thread other than the UI thread, and a WebView must be used
        // on the UI thread, so the load is posted there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(url);
            }
        });
    }

    public String getCurrentVersion()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed, so this is treated as an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    public String getIMEI(Context context)
    {
        // The telephony device id is read only below Android 10 and only with READ_PHONE_STATE
        // granted; otherwise ANDROID_ID is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void setFileContent(byte[] content)
    {
        // Stores the caller's array itself, so changes the caller makes before the result arrives
        // show up in the written file.
        fileContent = content;
    }

    /**
     * Opens a file of the Downloads folder in an app that can view it
     */
    public void openFile(String fileName)
    {
        // This is the same public Downloads folder and file name that Downloader saves to.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // The authority must match the FileProvider declared for the app; the content URI lets the
        // viewer read the file without a file path.
        Uri uri = FileProvider.getUriForFile(this, "ir.fennolin.suniar.provider", file);
        // Takes the text after the last dot in lower case, so Report.PDF gives pdf; a name without
        // a dot gives the whole name as the extension.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Without this flag the viewing app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or consent screen, or a missing result intent, ends here for both
        // request codes, so nothing is written and the page is not called.
        if (resultCode != RESULT_OK || data == null)
        {
            return;
        }
        if (requestCode == CREATE_FILE)
        {
            try (OutputStream out = getContentResolver().openOutputStream(data.getData()))
            {
                out.write(fileContent);
            } catch (IOException e)
            {
                Toast.makeText(this, "در ایجاد فایل گزارش خطا بوجود آمد. اپ سانیار جهت گزارش نیاز به مجوز دسترسی برروی دستگاه شما دارد", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == SMS_CONSENT)
        {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            // JSONObject.quote makes a valid script string literal: the message kod "12" becomes
            // "kod \"12\"".
            webView.evaluateJavascript("onSmsReceived(" + JSONObject.quote(message) + ")", null);
        }
    }
}
