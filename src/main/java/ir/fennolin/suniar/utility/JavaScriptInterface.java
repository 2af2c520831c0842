/*
 * Exposes methods that JavaScript running in the app's WebView can call by name, since each one is
 * marked @JavascriptInterface. Most calls are forwarded to the MainActivity given at construction.
 * That activity is also the Context for dialogs, permission requests and system services, while
 * mContext is used for toasts, downloads and the SMS client. Location reads go through
 * getLocation, which retries getLocationString once and yields "longitude:latitude" or null.
 * checkAccess builds on getLocation to block the user with a dialog until a position is available.
 * Blob downloads decode Base64 and then either hand the bytes to the activity for a document
 * picker or write them straight into Downloads.
 */
package ir.fennolin.suniar.utility;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.firebase.iid.FirebaseInstanceId;

import ir.fennolin.suniar.R;
import ir.fennolin.suniar.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JavaScriptInterface
{
    private final Context mContext;
    private static final String TAG = "JavaScriptInterface";
    private final MainActivity mainActivity;
    /**
     * Request code sent with the media permission prompt in setPermission, so the activity's
     * permission-result callback can tell it apart from the location and storage prompts, which
     * both use 1.
     */
    private static final int MEDIA_PERMISSION_REQUEST = 2;

    /**
     * Instantiate the interface and set the context
     */
    public JavaScriptInterface(Context c, MainActivity main)
    {
        mContext = c;
        mainActivity = main;
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast)
    {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }


    /**
     * A new Downloader is made for every call, and each argument is passed through unchanged
     * together with mContext.
     */
    @JavascriptInterface
    public void downloadFile(String ul, String fileName, String contentType, String cookies, String extra)
    {
        new Downloader().downloadFile(ul, fileName, contentType, cookies, extra, mContext);
    }

    @JavascriptInterface
    public String getToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    @JavascriptInterface
    public String getDeviceName()
    {
        return new AndroidTools().getDeviceNameString();
    }

    @JavascriptInterface
    public boolean checkInternet()
    {
        // The device counts as online only when the activity reports a connection and no VPN. In
        // any other case a short toast explains why and false goes back to the page.
        if (mainActivity.isInternetAvailable() && !mainActivity.isVpnConnect())
        {
            return true;
        } else
        {
            Toast.makeText(mainActivity, "اینترنت بر قرار نمی باشد و یا به VPN متصل هستید", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @JavascriptInterface
    public void checkAccess()
    {
        // Null and the empty string both mean no location. A non-null first result leads to a
        // second getLocation call for the empty check.
        if (getLocation() == null || getLocation().equals(""))
        {
            // The dialog cannot be cancelled, so the user must either retry or exit. Retry re-runs
            // this whole check and shows a fresh dialog if there is still no location.
            new AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle).setTitle("").setMessage("برای استفاده از اپلیکیشن سانیار نیاز است موقعیت مکانی روشن باشد\n\nتوجه: برای انجام وظایف، اخذ موقعیت مکانی الزامی است")
                    .setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            checkAccess();
                        }
                    }).setNegativeButton("خروج", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    mainActivity.exitImmediately();
                }
            }).setCancelable(false).show();
        }
    }


    @JavascriptInterface
    public void supportMode(String id, String key)
    {
        mainActivity.supportMode(id, key);
    }

    @JavascriptInterface
    public void merchantMode(String merchant)
    {
        mainActivity.merchantMode(merchant);
    }

    @JavascriptInterface
    public void thirdPartMode(String merchant)
    {
        // The name visible to JavaScript is thirdPartMode, while the activity method is
        // thirdPartyMode, so page scripts must use the former.
        mainActivity.thirdPartyMode(merchant);
    }

    @JavascriptInterface
    public String getCurrentVersion()
    {
        return mainActivity.getCurrentVersion();
    }

    @JavascriptInterface
    public String getIMEI()
    {
        return mainActivity.getIMEI(mContext);
    }

    @JavascriptInterface
    public void loginOutSupportMode()
    {
        mainActivity.loginOutSupportMode();
    }
///////////////////////////////////////////////* Location *///////////////////////////////////////////////





    @JavascriptInterface
    public String getLocation()
    {
        // An exception from the first attempt leads to exactly one retry. For example,
        // requestSingleUpdate throws a SecurityException while a location permission is still
        // pending. If the retry also fails, null is returned instead of an exception reaching the
        // page.
        try
        {
            return getLocationString();
        } catch (Exception e)
        {
            try
            {
                return getLocationString();
            } catch (Exception ex)
            {
                return null;
            }
        }


    }

    /**
     * Picks a cached fix in priority order (GPS, then network, then "fused"), rejects mocked
     * positions, and formats the result. It also requests a single fresh update from each enabled
     * provider.
     */
    private  String getLocationString(){

        final LocationManager locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = false;
        //Check for system settings
        try
        {
            // Each provider check has its own try, so a failure while querying one leaves only
            // that flag false.
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored)
        {

        }
        boolean isNetworkEnabled = false;
        try
        {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored)
        {

        }


        // With both providers off there is nothing to query, so null is returned before any
        // permission prompt is shown.
        if (!isGPSEnabled && !isNetworkEnabled)
        {
            return null;
        } else
        {
            Location location = null;

            if (isGPSEnabled)
            {


                // requestPermissions only shows the system prompt and returns at once, so
                // execution continues into requestSingleUpdate whether or not the permission has
                // been granted.
                if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);

                }


                // The listener ignores the fix it receives. The value returned comes from
                // getLastKnownLocation below, which may reflect an update triggered by an earlier
                // call.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener()
                        {
                            @Override
                            public void onLocationChanged(Location location)
                            {
                                Location locationNetwork = locationManager.getLastKnownLocation("fused");

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras)
                            {

                            }

                            @Override
                            public void onProviderEnabled(String provider)
                            {

                            }

                            @Override
                            public void onProviderDisabled(String provider)
                            {

                            }
                        }, null);

                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            }

            if (isNetworkEnabled)
            {


                if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(mainActivity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);

                }


                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener()
                        {
                            @Override
                            public void onLocationChanged(Location location)
                            {

                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras)
                            {

                            }

                            @Override
                            public void onProviderEnabled(String provider)
                            {

                            }

                            @Override
                            public void onProviderDisabled(String provider)
                            {

                            }
                        }, null);

                // GPS takes priority: the network fix is used only when GPS is disabled or has no
                // cached location.
                if (location == null)
                {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }


            if (location == null)
            {
                // The last fallback is the cached fix of the provider named "fused".
                location = locationManager.getLastKnownLocation("fused");
            }


            // Reject mocked locations
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // From API 18 each Location carries its own mock flag, so only a mocked fix is
                // rejected.
                if (location != null && location.isFromMockProvider())
                {
                    return  null;
                }

            } else
            {
                String mockLocation = "0"; // default when the setting cannot be read
                try
                {
                    mockLocation = Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Before API 18 the check covers the whole device: any setting value other than
                // "0" rejects every fix, real ones included.
                if (!mockLocation.equals("0"))
                {
                    return null;
                }
            }


            if (location != null)
            {
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();


                // Longitude comes first. A fix at latitude 35.7 and longitude 51.4 is returned as
                // "51.4:35.7".
                return longitude + ":" + latitude;

            } else
            {
                return null;

            }

        }




    }

    /**
     * Returns whether a Wi-Fi or mobile network is connected. When neither is, it also shows a
     * dialog that cannot be cancelled. Its retry button runs CheckInternet, which calls this
     * method again, so the prompt repeats until a connection appears or the user exits.
     */
    private boolean checkInternetUtility()
    {
        if (!isInternetAvailable())
        {
            new AlertDialog.Builder(mainActivity, R.style.MyAlertDialogStyle).setTitle("").setMessage("برای استفاده از اپلیکیشن سانیار نیاز است اینترنت متصل باشد")
                    .setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                            new CheckInternet().execute();
                        }
                    }).setNegativeButton("خروج", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    mainActivity.exitImmediately();
                }
            }).setCancelable(false).show();
            return false;

        } else
        {
            return true;
        }
    }

    private boolean isInternetAvailable()
    {
        boolean status = false;
        boolean isWiFi = false;
        boolean isMobile = false;
        try
        {
            ConnectivityManager conn = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every reported network is scanned, and one connected Wi-Fi or mobile entry is
            // enough. Types are compared by name without regard to case, so other types such as
            // VPN or Ethernet never count.
            NetworkInfo[] networkInfoList = conn.getAllNetworkInfo();

            for (NetworkInfo netInfo : networkInfoList)
            {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                {
                    if (netInfo.isConnected())
                    {
                        isWiFi = true;
                    }
                }
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                {
                    if (netInfo.isConnected())
                    {
                        isMobile = true;
                    }

                }
            }
            if (isWiFi || isMobile)
            {
                status = true;
            }
        } catch (Exception e)
        {
            // Any failure, for example a null ConnectivityManager, is reported as offline instead
            // of being thrown.
            status = false;
        }

        return status;
    }

    /**
     * Runs checkInternetUtility from doInBackground. Nothing in this class uses the Boolean it
     * returns.
     */
    private class CheckInternet extends AsyncTask<String, Long, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... linkUrl)
        {
            return checkInternetUtility();
        }

        protected void onProgressUpdate(Integer... progress)
        {

        }

        protected void onPostExecute(Long result)
        {
        }
    }


    @JavascriptInterface
    public void setPermission()
    {
        // The codes 1 to 3 map to the three permissions listed on checkPermission.
        boolean hasAudioSettings = checkPermission(1);
        boolean hasMicrophone = checkPermission(2);
        boolean hasCamera = checkPermission(3);
        // If any one of the three is missing, all three are requested together in a single prompt.
        if (!hasAudioSettings || !hasMicrophone || !hasCamera)
        {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    MEDIA_PERMISSION_REQUEST);
        }
    }

    /**
     * 1. MODIFY_AUDIO_SETTINGS
     * 2. RECORD_AUDIO (microphone)
     * 3. CAMERA
     */
    @JavascriptInterface
    public boolean checkPermission(int permissionCode)
    {
        // Codes not listed, such as 0 or 4, fall out of the switch and return false, the same
        // result as a denied permission.
        switch (permissionCode)
        {
            case 1:
                return ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;


            case 2:
                return ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            case 3:
                return ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;


        }
        return false;
    }

    @JavascriptInterface
    public void startSmartUserConsent()
    {
        // Starts the one-time SMS user-consent listener with a null sender, so a message from any
        // sender can trigger the consent prompt. The returned Task is not observed.
        SmsRetrieverClient client = SmsRetriever.getClient(mContext);
        client.startSmsUserConsent(null);
    }

    @JavascriptInterface
    public void downloadBlob(String base64, String fileName)
    {
        // Decoding happens before the permission check, so malformed Base64 throws
        // IllegalArgumentException to the caller even though nothing gets saved.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        // Below API 29 a missing storage permission ends this call after the prompt, so the page
        // must call again once the permission is granted. From API 29 on, saving continues through
        // the document picker, which does not rely on that permission.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(mainActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Set the MIME type as */*
            intent.setType("*/*");

            // Optionally, set a default file name (user can change it)
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            // The bytes are stored in the activity before the picker opens, because the picker
            // returns only a destination, and the content must still be there when the CREATE_FILE
            // result arrives.
            mainActivity.setFileContent(decodedBytes);
            // Start the activity with the intent
            mainActivity.startActivityForResult(intent, MainActivity.CREATE_FILE);
        } else
        {
            try
            {
                // Get the directory for the user's public directory.
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // Keep only the last path segment so the file stays inside the Downloads directory
                String safeName = new File(fileName).getName();

                // Create a new file with the desired filename in the Downloads directory
                File file = new File(downloadsDir, safeName); // fileName should include file extension

                // Check if the file already exists and delete it if necessary
                if (file.exists())
                {
                    // The result of delete is ignored; opening a FileOutputStream on the same path
                    // truncates it anyway.
                    file.delete();
                }

                // Write the decoded bytes to the file
                try (FileOutputStream fos = new FileOutputStream(file))
                {
                    // try-with-resources closes the stream even if the write fails, and that
                    // failure then reaches the catch below.
                    fos.write(decodedBytes);
                }
                // Open the saved file
                mainActivity.openFile(safeName);
            } catch (IOException e)
            {
                // Any I/O failure, including a denied write, ends in a short toast instead of an
                // exception reaching the page.
                e.printStackTrace();
                Toast.makeText(mainActivity, "در ایجاد فایل گزارش خطا بوجود آمد. اپ سانیار جهت گزارش نیاز به مجوز دسترسی برروی دستگاه شما دارد", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
