/*
 * Hands one download to the system DownloadManager, which fetches the URL in the background with
 * the given cookies as its Cookie header, shows a notification that stays after completion, and
 * saves the file under fileName in the public Downloads folder, where MainActivity.openFile looks
 * for it.
 */
package ir.fennolin.suniar.utility;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class Downloader
{
    public void downloadFile(String url, String fileName, String contentType, String cookies, String extra, Context context)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(contentType);
        request.addRequestHeader("Cookie", cookies);
        request.setTitle(fileName);
        request.setDescription(extra);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the download id it gives back is not kept.
        manager.enqueue(request);
    }
}
