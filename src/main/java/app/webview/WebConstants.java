/*
 * Holds the JavaScript name for the bridge and the external storage folder for downloads.
 */
package app.webview;

import android.os.Environment;

public class WebConstants {
    /**
     * Android 与JS 交互接口名称
     */
    public static String jsInterfaceName = "WebJavascript";

    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/sampleapp";
}
