/*
 * Shows the site in a Crosswalk web view and keeps a splash image up until a page finishes
 * loading. Loads of the site carry the Android ID as a device-id header. onCreate installs a
 * resource client that reacts to each load start and finish, runs a 10-second slow-connection
 * timer, attaches a device JavaScript bridge for camera and microphone requests to site URLs only,
 * and sets orientation per page. The first page loads from onXWalkReady, and later pages from
 * onNewIntent, both through handleNotification. Permission outcomes go back to the page as
 * JavaScript callbacks.
 */
package net.garrelor.beyzam;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garrelor.beyzam.manager.ConnectionManager;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends XWalkActivity {

    private XWalkView xWalkWebView;
    private ImageView splash_image;
    /**
     * Extra HTTP headers for loads of the site; holds only the device-id entry set in onCreate,
     * and is reused by shouldOverrideUrlLoading and handleNotification.
     */
    Map<String, String> headerDatas;
    /**
     * Extras of the intent last passed to handleNotification; overwritten on each call and null
     * when that intent carried none.
     */
    Bundle extras;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        xWalkWebView = findViewById(R.id.xwalkWebView);
        splash_image = findViewById(R.id.splash_image);

        headerDatas = new HashMap<>();
        headerDatas.put("device-id", getDeviceID(this));

        // Returning true consumes every long click, so the view's own long-press handling never
        // runs; onXWalkReady also turns long clicking off.
        xWalkWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        xWalkWebView.setResourceClient(new XWalkResourceClient(xWalkWebView) {
            // Set true at every load start and false when any load finishes; timer threads read it
            // after sleeping, hence volatile. Example: a load that starts and finishes within 4
            // seconds leaves it false, so that load's 10-second timer does nothing.
            volatile boolean timeout = true;
            // Belongs to this client instance, so the combined camera and microphone request runs
            // only on the first load start.
            boolean permissionAsked = false;

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
                timeout = true;

                if (!ConnectionManager.isNetworkAvailable(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "Lütfen internet bağlantınızı kontrol edin!", Toast.LENGTH_LONG).show();
                }

                // Izinleri her yuklemede degil, bir kez soralim.
                if (!permissionAsked) {
                    permissionAsked = true;
                    checkCameraAndMicrophonePermission();
                }

                // Every load start spawns its own thread. After 10000 ms it hides the splash and
                // warns of a slow connection if no load has finished since the latest start. An
                // interrupt is only logged, and the flag is still checked.
                Thread timer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (timeout) {
                            // The splash view and the toast must be touched on the UI thread, so
                            // the work is posted back there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splash_image.setVisibility(View.GONE);
                                    Toast.makeText(MainActivity.this, "Yavaş internet bağlantısı!", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                timer.start();
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Cihaz ID ve izin arayuzunu sadece kendi sitemize verelim
                if (!url.equals("https://www.site.example") && !url.startsWith("https://www.site.example/")) {
                    view.removeJavascriptInterface("device");
                    view.loadUrl(url);
                    return true;
                }
                // Site URLs load with the device-id header; every branch returns true, so this
                // client always performs the load itself.
                view.loadUrl(url, headerDatas);

                // Android 6 ve üzeri sürümler için kamera ve mikrofon izin arayüzünü gösterelim.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Page script calls these as device.askCameraPermission() and so on. Each call
                    // ends either in an immediate accepted callback or in a system permission
                    // request.
                    view.addJavascriptInterface(new Object() {
                        @SuppressWarnings("UnusedDeclaration")
                        @JavascriptInterface
                        public void askCameraPermission() {
                            checkCameraPermission();
                        }

                        @SuppressWarnings("UnusedDeclaration")
                        @JavascriptInterface
                        public void askMicrophonePermission() {
                            checkMicrophonePermission();
                        }

                        @SuppressWarnings("UnusedDeclaration")
                        @JavascriptInterface
                        public void askBothPermission() {
                            checkCameraAndMicrophonePermission();
                        }

                    }, "device");
                    return true;
                } else {
                    return true;
                }

            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                timeout = false;
                // flushCookieStore writes the current cookies to persistent storage after each
                // finished load.
                XWalkCookieManager cookieManager = new XWalkCookieManager();
                cookieManager.acceptCookie();
                cookieManager.flushCookieStore();
                splash_image.setVisibility(View.GONE);
                xWalkWebView.setVisibility(View.VISIBLE);
                // Pages whose URL contains chat may rotate freely; every other page is locked to
                // portrait.
                if (url.contains("chat")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // All three check methods use this one request code, so the page gets the same
            // callback whatever was asked for.
            case 1905: {
                // Starts false for an empty result array, so that case counts as declined;
                // otherwise every entry must be granted. Example: camera granted and microphone
                // denied gives false.
                boolean granted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    // izin verildi
                    permissionGranted();
                } else {
                    // izin verilmedi
                    xWalkWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            xWalkWebView.loadUrl("javascript:window.userMediaPermissionDeclined();");
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Calls window.userMediaPermissionAccepted on the page. It runs both after a granted request
     * and when the permissions were already held, so the page sees the same callback either way.
     */
    private void permissionGranted() {
        // kullanicinin kamera erisimine izin verdigine dair bildirim yapalim.
        xWalkWebView.post(new Runnable() {
            @Override
            public void run() {
                xWalkWebView.loadUrl("javascript:window.userMediaPermissionAccepted();");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intent basladiginda bildirimi karsila;
        handleNotification(intent);
    }

    /**
     * Runs once Crosswalk is ready. Settings are applied here, and the first page load happens
     * here through handleNotification, not in onCreate.
     */
    @Override
    protected void onXWalkReady() {
        xWalkWebView.setLongClickable(false);
        xWalkWebView.setHapticFeedbackEnabled(false);
        xWalkWebView.getSettings().setJavaScriptEnabled(true);
        xWalkWebView.getSettings().setLoadsImagesAutomatically(true);
        xWalkWebView.getSettings().setUseWideViewPort(true);
        xWalkWebView.getSettings().setLoadWithOverviewMode(false);
        xWalkWebView.getSettings().setSaveFormData(false);
        // Loads skip the cache, so each page is fetched from the network.
        xWalkWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        xWalkWebView.getSettings().setSupportZoom(false);
        xWalkWebView.getSettings().setSupportMultipleWindows(false);
        xWalkWebView.setScrollbarFadingEnabled(true);
        xWalkWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        xWalkWebView.setDrawingCacheEnabled(true);
        xWalkWebView.setAlwaysDrawnWithCacheEnabled(true);
        xWalkWebView.setPersistentDrawingCache(XWalkView.PERSISTENT_NO_CACHE);
        xWalkWebView.getSettings().setDatabaseEnabled(false);
        xWalkWebView.getSettings().setDomStorageEnabled(true);
        handleNotification(getIntent());
    }

    /**
     * Android cihaz ID alıyoruz
     */
    public static String getDeviceID(Context context) {
        // The value sent as the device-id header; onCreate reads it once when building the header
        // map.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Android 6.0 için izinleri tek bir yerden alalım.
    private boolean checkCameraPermission() {
        // Requests only the camera when it is missing and returns false; otherwise it reports
        // acceptance at once and returns true. The answer to a request arrives later in
        // onRequestPermissionsResult.
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1905);
            return false;
        }

        permissionGranted();
        return true;
    }

    private boolean checkMicrophonePermission() {
        // Same flow as checkCameraPermission, but for RECORD_AUDIO.
        int mikrofonPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (mikrofonPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1905);
            return false;
        }
        permissionGranted();
        return true;
    }

    /**
     * Gathers whichever of microphone and camera are missing into one request; with both held it
     * reports acceptance at once. Example: camera held and microphone missing sends a one-entry
     * array.
     */
    private boolean checkCameraAndMicrophonePermission() {
        int mikrofonPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (mikrofonPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1905);
            return false;
        }

        permissionGranted();
        return true;
    }

    /**
     * Chooses the page from an intent. No extras, or no link extra, loads the site root. A link
     * equal to the site root or under its path loads as given, and any other link loads the root.
     * Every load carries the header map.
     */
    public void handleNotification(Intent intent) {
        extras = intent.getExtras();
        if (extras == null) {
            xWalkWebView.loadUrl("https://www.site.example", headerDatas);
        } else {
            if (extras.getString("link") != null) {
                try {
                    // Sadece kendi sitemize ait linkleri ac
                    if (extras.getString("link").equals("https://www.site.example")
                            || extras.getString("link").startsWith("https://www.site.example/")) {
                        xWalkWebView.loadUrl(extras.getString("link"), headerDatas);
                    } else {
                        xWalkWebView.loadUrl("https://www.site.example", headerDatas);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                xWalkWebView.loadUrl("https://www.site.example", headerDatas);
            }
        }
    }
}
