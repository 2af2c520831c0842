/*
 * Builds a device label from Build.MANUFACTURER and Build.MODEL, leaving out the manufacturer when
 * the model already begins with it.
 */
package ir.fennolin.suniar.utility;

import android.os.Build;

public class AndroidTools
{
    public String getDeviceNameString()
    {
        if (Build.MODEL.startsWith(Build.MANUFACTURER))
        {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
