package app.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JsBridge {

    public JsBridge(Context ctx) {
    }

    @JavascriptInterface
    public void downloadFile(String url, String cookie) {
    }
}
