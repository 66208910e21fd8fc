/*
 * Wraps WebView with fixed settings, page-load tracking and background pausing. The constructor
 * calls setWebView, which sets up the settings, the user agent, the JavaScript bridge and the
 * inner WebClient and ChromeClient. onPageStarted starts loadTimer running a PageLoadTimeoutTask
 * each second, and onPageFinished or onReceivedError stops it; the clients pass progress, title,
 * refresh state and errors to the host, cast to WebActivity. When the window goes GONE, a
 * five-second foregroundTimer check pauses the view and WebView timers if the app is not in front;
 * VISIBLE cancels that check and resumes. destroy detaches the view and cancels both timers before
 * super.destroy.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.activity.ActivityHolder;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.ToastHelper;

import com.caldetia.m.R;
import com.caldetia.m.WebActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SafeWebView extends WebView {
    public static final Logger.TagProvider logTag;
    /**
     * Static handle on the framework BrowserFrame config callback field, set in setWebView and
     * cleared in destroy; it stays null where that class does not exist.
     */
    public static Field browserFrameConfigField;
    public Context context = null;
    public WebSettings settings = null;
    public WebViewHost webViewHost;
    public WebClient webClient = null;
    public ChromeClient chromeClient = null;
    public JsBridge jsBridge;
    /**
     * Drives PageLoadTimeoutTask; replaced on each page start and cancelled when a page finishes,
     * fails or times out.
     */
    public Timer loadTimer;
    /**
     * Milliseconds counted by PageLoadTimeoutTask since the last page start, in steps of 1000.
     */
    public int loadElapsedMs = 0;
    /**
     * One-shot timer for the background check started when the window goes GONE.
     */
    public Timer foregroundTimer = null;
    /**
     * Fetched lazily on the first GONE visibility change; isAppOnForeground and isOtherAppOnTop
     * rely on these being set by then.
     */
    public ActivityManager activityManager = null;
    public KeyguardManager keyguardManager = null;
    /**
     * Non-null once tweakWebCoreHandle has run on the one platform level it targets, which stops
     * it from running twice.
     */
    public Handler coreHandler = null;
    /**
     * Shared by all instances; once set, isAppOnForeground skips the process scan and checks only
     * the top task.
     */
    public static boolean specialDeviceDetected;

    public SafeWebView(Context context) {
        super(context, null);
        this.setWebView(context);
    }


    public class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A progress of 100 or more ends the host's refresh state; lower values are passed on
            // as progress.
            if (newProgress >= 100) {
                if (webViewHost != null) {
                    ((WebActivity) webViewHost).setRefreshing(false);
                }
            } else {
                if (webViewHost != null) {
                    ((WebActivity) webViewHost).setProgress(newProgress);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (webViewHost != null) {
                ((WebActivity) webViewHost).setPageTitle(title);
            }
        }
    }

    public class WebClient extends WebViewClient {
        public WebClient() {
        }

        /**
         * Stops the timeout timer, ends the refresh state and lifts the image block set in
         * onPageStarted.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.info(SafeWebView.logTag, "onPageFinished:" + url);
            if (loadTimer != null) {
                loadTimer.cancel();
                loadTimer.purge();
            }
            if (webViewHost != null) {
                ((WebActivity) webViewHost).setRefreshing(false);
            }
            settings.setBlockNetworkImage(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.info(SafeWebView.logTag, "onPageStarted:" + url);
            // Network images are held back until onPageFinished, so text loads first.
            settings.setBlockNetworkImage(true);
            try {
                // Restarting with a fresh Timer is needed because a cancelled Timer cannot
                // schedule again; resetting the count gives each page its own 20-second window.
                loadElapsedMs = 0;
                if (loadTimer != null) {
                    loadTimer.cancel();
                    loadTimer.purge();
                    loadTimer = null;
                    loadTimer = new Timer();
                } else {
                    loadTimer = new Timer();
                }
                TimerTask task = new PageLoadTimeoutTask(SafeWebView.this);
                loadTimer.schedule(task, 0, 1000l);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The parent callback runs after the timer setup, so a failure there does not stop the
            // timeout from being armed.
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Also reached from PageLoadTimeoutTask on timeout; it stops the timer and asks the host
         * to show its network error.
         */
        @Override  //捕获出错页面
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (loadTimer != null) {
                loadTimer.cancel();
                loadTimer.purge();
            }
            if (webViewHost != null) {
                ((WebActivity) webViewHost).showNetworkError();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * pages whose certificate fails validation are not loaded
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling instead of proceeding makes any certificate error abort the load.
            handler.cancel();
        }

        /**
         * Runs for every resource request; returning an empty response stops matching URLs from
         * being fetched, while null lets WebView load the rest normally.
         */
        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                if (url.contains("adpro.cn")) {
                    Logger.debug(SafeWebView.logTag, "shouldInterceptRequest---->url: " + url);
                    return new WebResourceResponse(null, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //拦截url解析
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so WebView never navigates on its own; each link is either
            // reloaded here through loadUrl or dropped.
            Logger.info(SafeWebView.logTag, "shouldOverrideUrlLoading---" + url);

            // The checks look anywhere in the URL and only match all-lower or all-upper case, so a
            // link such as a query holding "tel:" also takes the else branch.
            if (url.indexOf("tel:") < 0 && url.indexOf("TEL:") < 0
                    && url.indexOf("sms:") < 0 && url.indexOf("SMS:") < 0) {
                if (NetworkUtil.isNetworkAvailable()) {
                    // 当为普通链接时继续加载
                    loadUrl(url);
                } else {
                    // With no network the link is not loaded and only a toast is shown.
                    ToastHelper.showToast(R.string.network_error);
                }
            } else {
                if (url.indexOf("sms:") >= 0 || url.indexOf("SMS:") >= 0) {
                    String tel = "";
                    if (url.indexOf("sms:") >= 0) {
                        tel = url.split("[?]")[0].split("sms:", 2)[1];
                    } else if (url.indexOf("SMS:") >= 0) {
                        tel = url.split("[?]")[0].split("SMS:", 2)[1];
                    }
                    String sms = "";
                    if (url.indexOf("body=") >= 0) {
                        sms = url.split("body=", 2)[1];
                    } else if (url.indexOf("BODY=") >= 0) {
                        sms = url.split("BODY=", 2)[1];
                    }
                }
            }
            return true;
        }
    }

    /**
     * Only on API 15, and only once, swaps the static WebViewCore handler for a
     * WebCoreProxyHandler so exceptions thrown while it handles messages are logged instead of
     * crashing the process.
     */
    public final void tweakWebCoreHandle() {
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (coreHandler == null)) {
            try {
                Class webViewCoreClazz = Class.forName("android.webkit.WebViewCore");
                Field sWebCoreHandler = webViewCoreClazz.getDeclaredField("sWebCoreHandler");
                sWebCoreHandler.setAccessible(true);
                Handler sHandler = (Handler) sWebCoreHandler.get(null);
                Method getIMessenger = Handler.class.getDeclaredMethod("getIMessenger");
                getIMessenger.setAccessible(true);
                Object iMessenger = getIMessenger.invoke(sHandler);
                coreHandler = new WebCoreProxyHandler(sHandler);
                // Copying the original's messenger onto the proxy keeps messages that arrive
                // through that messenger going to the proxy.
                if (iMessenger != null) {
                    Field mMessenger = Handler.class.getDeclaredField("mMessenger");
                    mMessenger.setAccessible(true);
                    mMessenger.set(coreHandler, iMessenger);
                }
                // Replacing the static field makes later WebViewCore messages pass through the
                // proxy.
                sWebCoreHandler.set(null, coreHandler);
            } catch (Throwable tr) {
                Logger.warn(logTag, "tweakWebCoreHandle------exception: " + tr);
            }
            // If reflection fails, a plain Handler bound to the calling thread's Looper is stored
            // so the one-time check above still holds.
            if (coreHandler == null) {
                coreHandler = new Handler();
            }
        }
    }

    /**
     * Called once from the constructor; the order matters because the clients and the bridge must
     * exist before they are registered.
     */
    @SuppressLint("NewApi")
    public void setWebView(Context context) {
        try {
            // If BrowserFrame cannot be found the exception is swallowed, and tweakWebCoreHandle
            // is then skipped too because it is called inside this block.
            Class<?> browserFrameClazz = Class.forName("android.webkit.BrowserFrame");
            browserFrameConfigField = browserFrameClazz.getDeclaredField("sConfigCallback");
            browserFrameConfigField.setAccessible(true);
            tweakWebCoreHandle();
        } catch (Exception e) {
        }

        this.context = context;
        settings = this.getSettings();
        webClient = new WebClient();
        chromeClient = new ChromeClient();
        // Everything below shares one try, so an exception in any step silently skips all later
        // steps, including registering the clients.
        try {
            // The user agent becomes the default string plus " M-Android/" and the app's version
            // name, for example "... M-Android/1.0" when the package lookup fails.
            String ua = settings.getUserAgentString() + " M-Android/";
            String versionName = "1.0";
            try {
                versionName = (ActivityHolder.getContext().getPackageManager()).getPackageInfo(ActivityHolder.getContext().getPackageName(), 0).versionName;
            } catch (Throwable localThrowable) {
            }
            ua = ua + versionName;
            settings.setUserAgentString(ua);
            // Pages use the normal HTTP cache rules, while saved passwords and form data are
            // turned off.
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setSavePassword(false);
            settings.setSaveFormData(false);
            // JavaScript must be on for page scripts to reach the bridge registered below.
            settings.setJavaScriptEnabled(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高渲染的优先级
            settings.setDomStorageEnabled(true);
            settings.setTextZoom(100);

            // From Lollipop on, HTTPS pages may not load plain HTTP subresources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            // Cache and form data left by earlier runs are cleared on each construction; true also
            // removes disk files.
            clearCache(true);
            clearFormData();

            if (jsBridge == null) {
                jsBridge = new JsBridge(this.context);
            }
            // Page JavaScript reaches JsBridge.downloadFile under WebConstants.jsInterfaceName.
            addJavascriptInterface(jsBridge, WebConstants.jsInterfaceName);
            setHorizontalScrollBarEnabled(false);
            setVerticalScrollBarEnabled(false);
            setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

            setWebViewClient(webClient);
            setWebChromeClient(chromeClient);

            // software rendering on the "mi 1" / "mi 2" models
            try {
                String deviceName = android.os.Build.MODEL;
                if (deviceName != null) {
                    // Model names starting with "mi 1" or "mi 2", in any case, get a software
                    // layer for this view.
                    if (deviceName.toLowerCase().startsWith("mi 1") || deviceName.toLowerCase().startsWith("mi 2")) {
                        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Remote content debugging is turned on only when the app is built debuggable;
            // reflection keeps the call away from older platforms that lack the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Method setWebContentsDebuggingEnabled = android.webkit.WebView.class.getMethod("setWebContentsDebuggingEnabled",
                            boolean.class);
                    if (setWebContentsDebuggingEnabled != null) {
                        setWebContentsDebuggingEnabled.invoke(this, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on the wrapped handler's Looper, so messages are handled on the same thread as before.
     */
    public class WebCoreProxyHandler extends Handler {
        public final Handler target;

        public WebCoreProxyHandler(Handler original) {
            super(original.getLooper());
            target = original;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Delegates straight to the original handler's handleMessage; any Throwable is
                // logged and the message is dropped.
                target.handleMessage(msg);
            } catch (Throwable tr) {
                Logger.warn(SafeWebView.logTag, "WebCoreProxyHandler--handleMessage---exception: " + tr);
            }
        }
    }

    /**
     * Requires activityManager to be set; true only when the top task's top activity belongs to
     * another package.
     */
    public final boolean isOtherAppOnTop() {
        List<RunningTaskInfo> task = activityManager.getRunningTasks(1);
        return !task.isEmpty() && !task.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    /**
     * Returns true when the app's own process is foreground or visible, or the keyguard is locked.
     * If another listed process is foreground, it returns false. If no listed process is
     * foreground, the device is marked special and the answer comes from the top task alone. Any
     * exception gives false.
     */
    public static boolean isAppOnForeground(SafeWebView webView) {
        try {
            if (!specialDeviceDetected) {
                String packageName = webView.context.getPackageName();
                List<RunningAppProcessInfo> appProcesses;
                appProcesses = webView.activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    Logger.debug(logTag, "isAppOnForeground  app processes is null");
                    return false;
                } else {
                    // Stays true only while no listed process has foreground importance, checked
                    // process by process.
                    boolean isSpecialDevice = true;
                    Iterator<RunningAppProcessInfo> iterator = appProcesses.iterator();
                    while (iterator.hasNext()) {
                        RunningAppProcessInfo appProcess = iterator.next();
                        if (appProcess.processName.equals(packageName)) {
                            Logger.debug(logTag, "isAppOnForeground  process name: " + appProcess.processName + ", " + appProcess.importance);
                            // With the screen locked the app counts as foreground, so it is not
                            // paused behind the lock screen.
                            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                    || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE
                                    || webView.keyguardManager.inKeyguardRestrictedInputMode()) {
                                return true;
                            }
                        }
                        // Example: own process at service importance and another process at
                        // foreground importance sets this to false, and the method returns false.
                        if (isSpecialDevice && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            isSpecialDevice = false;
                        }
                    }
                    if (!isSpecialDevice) {
                        Logger.debug(logTag, "isAppOnForeground  device is special222222222");
                        return false;
                    } else {
                        Logger.debug(logTag, "isAppOnForeground  device is special111111");
                        // Sticky for all instances, so later calls skip the process list entirely.
                        specialDeviceDetected = true;
                    }
                }
            } else {
                Logger.debug(logTag, "isAppOnForeground  device is special3333333");
            }

            // Reached only on special devices; the app counts as foreground exactly when its own
            // package owns the top task.
            if (webView.isOtherAppOnTop()) {
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Detaches from the parent before destroying, and cancels both timers so no task touches the
     * view afterwards; any Throwable, including from super.destroy, is only printed.
     */
    @Override
    public void destroy() {
        Logger.debug(SafeWebView.logTag, "destroy");
        try {
            ViewParent parent = this.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this);
            }
            this.clearHistory();
            this.removeAllViews();
            if (loadTimer != null) {
                loadTimer.cancel();
                loadTimer.purge();
            }
            if (foregroundTimer != null) {
                foregroundTimer.cancel();
                foregroundTimer.purge();
            }
            // Clears the static BrowserFrame callback so it no longer keeps a reference after this
            // view is gone.
            if (browserFrameConfigField != null) {
                browserFrameConfigField.set(null, null);
            }
            jsBridge = null;
            loadTimer = null;
            foregroundTimer = null;
            super.destroy();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Only logs after the platform pause; background pausing is driven by
     * onWindowVisibilityChanged instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(SafeWebView.logTag, "onPause");
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.debug(SafeWebView.logTag, "onWindowVisibilityChanged  visibility: " + visibility);
        // GONE arms a background check and VISIBLE cancels it and resumes; other values change
        // nothing.
        if (visibility == View.GONE) {
            Logger.debug(SafeWebView.logTag, "onWindowVisibilityChanged  gone");
            try {
                // The managers are needed by isAppOnForeground, which runs on the timer thread.
                if (activityManager == null || keyguardManager == null) {
                    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                }
                // Restarting the timer makes repeated GONE events keep only the latest five-second
                // check.
                if (foregroundTimer != null) {
                    foregroundTimer.cancel();
                    foregroundTimer.purge();
                    foregroundTimer = null;
                    foregroundTimer = new Timer();
                } else {
                    foregroundTimer = new Timer();
                }
                // Runs once, 5000 ms after the window went GONE, on the timer thread.
                foregroundTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        boolean isAppOnForeground = isAppOnForeground(SafeWebView.this);
                        Logger.debug(SafeWebView.logTag, "onWindowVisibilityChanged  task start,isAppOnForeground: " + isAppOnForeground);
                        // A foreground app keeps running, and this timer is then left in place.
                        if (context == null || isAppOnForeground) {
                            return;
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // onPause and pauseTimers are called on the UI thread;
                                    // pauseTimers stops JavaScript timers and layout for every
                                    // WebView in the process, not just this one.
                                    Method onPause = WebView.class.getMethod("onPause");
                                    onPause.invoke(SafeWebView.this);
                                    pauseTimers();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Cancelling from inside its own task is allowed; the running task
                        // finishes and the timer thread ends.
                        if (foregroundTimer != null) {
                            foregroundTimer.cancel();
                            foregroundTimer.purge();
                            foregroundTimer = null;
                            System.gc();
                        }
                    }
                }, 5000);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        } else if (visibility == View.VISIBLE) {
            // Cancels a pending background check so a quick return to VISIBLE does not pause the
            // view.
            try {
                if (foregroundTimer != null) {
                    foregroundTimer.cancel();
                    foregroundTimer.purge();
                    foregroundTimer = null;
                }
                Method onResume = WebView.class.getMethod("onResume");
                onResume.invoke(this);
                // Undoes the pause from the GONE path, including the process-wide resumeTimers.
                resumeTimers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setWebViewHost(WebViewHost webViewHost) {
        this.webViewHost = webViewHost;
    }


    public void setOnWebLoginSuccess(WebLoginSuccessListener onWebLoginSuccessList) {
    }

    public void setOnRegisterSuccessListener(RegisterSuccessListener registerSuccessListener) {
    }

    public void setOnFindPWSuccessListener(FindPWSuccessListener findPWSuccessListener) {
    }

    public void setOnThirdPartyAuthourListener(ThirdPartyAuthListener onThirdPartyAuthourList) {
    }

    public void setOnQQLoginListener(QQLoginListener qqLoginListener) {
    }

    public void setOnWXLoginListener(WXLoginListener wxLoginListener) {
    }

    public void setOnEnableSwipeLayoutListener(SwipeLayoutListener onEnableSwipeLayoutList) {
    }

    public void setOnDownloadListener(DownloadListener listener) {
    }

    public interface WebLoginSuccessListener {
    }

    public interface RegisterSuccessListener {
    }

    public interface FindPWSuccessListener {
    }

    public interface QQLoginListener {
    }

    public interface WXLoginListener {
    }

    public interface ThirdPartyAuthListener {
    }

    public interface SwipeLayoutListener {
    }

    public interface DownloadListener {
    }


    static {
        // Tag for this class's log calls, named after the class.
        logTag = new Logger.TagProvider() {
            @Override
            public String getTag() {
                return SafeWebView.class.getSimpleName();
            }

            @Override
            public int getLevel() {
                return -1;
            }
        };
    }

    /**
     * Implementations are cast to WebActivity wherever the clients or the timeout task notify the
     * host.
     */
    public interface WebViewHost {

    }
}
