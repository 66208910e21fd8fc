/*
 * Lets page JavaScript start a system download: downloadFile sends the given cookie and saves the
 * file in WebConstants.storageDir.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import java.io.File;

public class JsBridge {
    public final Context context;

    public JsBridge(Context ctx) {
        this.context = ctx;
    }

    @JavascriptInterface
    public void downloadFile(String url, String cookie) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("Cookie", cookie);
        // The file name comes from URLUtil.guessFileName using only the URL, with no
        // content-disposition or MIME type.
        request.setDestinationUri(Uri.fromFile(new File(WebConstants.storageDir, URLUtil.guessFileName(url, null, null))));
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
