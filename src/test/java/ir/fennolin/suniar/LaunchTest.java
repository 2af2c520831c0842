package ir.fennolin.suniar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import ir.fennolin.suniar.activity.MainActivity;
import ir.fennolin.suniar.utility.JavaScriptInterface;
import ir.fennolin.suniar.utility.MyAppWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android's launcher does: the package's launch intent, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherStartsWebAppWithBridge()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.fennolin.suniar");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowWebView shadow = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("http://localhost:8080/", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(shadow.getWebViewClient() instanceof MyAppWebViewClient);
    }
}
