/*
 * Timer task that gives a page load 20 seconds before reporting it as a connection failure,
 * counting elapsed time in the owning SafeWebView.
 */
package app.webview;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.caldetia.m.WebActivity;

import java.util.TimerTask;

public class PageLoadTimeoutTask extends TimerTask {
    public final SafeWebView webView;

    public PageLoadTimeoutTask(SafeWebView webView) {
        this.webView = webView;
    }

    public void run() {
        // onPageStarted resets the count and schedules this task every 1000 ms, starting at once,
        // so the run at about 20 s is the first to see 20000.
        if (this.webView.loadElapsedMs >= 20000L) {
            if ((this.webView.context == null) || (((Activity) this.webView.context).isFinishing())) {
                return;
            }
            ((Activity) this.webView.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (PageLoadTimeoutTask.this.webView.webViewHost != null) {
                        ((WebActivity) PageLoadTimeoutTask.this.webView.webViewHost).setRefreshing(false);
                    }
                    // Sends the timeout through the view's own WebClient error callback on the UI
                    // thread, so the host shows its network error view.
                    PageLoadTimeoutTask.this.webView.webClient.onReceivedError(PageLoadTimeoutTask.this.webView, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.", PageLoadTimeoutTask.this.webView.getUrl());
                }
            });
            if (this.webView.loadTimer != null) {
                this.webView.loadTimer.cancel();
                this.webView.loadTimer.purge();
            }
        }
        // The count still grows on the run that fires the timeout.
        this.webView.loadElapsedMs += 1000;
    }
}
