/*
 * Drives MainActivity under Robolectric through its web view, whose class here extends WebView, so
 * ShadowWebView records each loaded URL, its extra headers, JavaScript interfaces and client. Each
 * test launches the activity, calls that client's start, finish and override callbacks by hand as
 * a page would, then checks the last load, toasts, permission requests, visibility and
 * orientation. Work the activity posts to the main thread runs only once a test idles the main
 * looper.
 */
package net.garrelor.beyzam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xwalk.core.XWalkView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Address the activity opens when it gets no usable link; other expected URLs are this plus a
     * path.
     */
    private static final String SITE = "https://www.site.example";
    /**
     * Script URL the activity loads to tell the page media permission was granted, read back as
     * the last loaded URL.
     */
    private static final String ACCEPTED = "javascript:window.userMediaPermissionAccepted();";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private XWalkView webView;

    @Before
    public void setUp() {
        // Runs before each launch, so the device-id header the activity sends is always cihaz-42,
        // as assertLoaded expects.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz-42");
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the stub runtime reports
        // ready on that first resume, so the first page load is done when this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.xwalkWebView);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return page().getWebViewClient();
    }

    private void assertLoaded(String url) {
        assertEquals(url, page().getLastLoadedUrl());
        // Map.of makes this exact: device-id must be the only extra header on the load.
        assertEquals(Map.of("device-id", "cihaz-42"), page().getLastAdditionalHttpHeaders());
    }

    private void assertRequested(String... permissions) {
        // Only the latest request is kept, so this checks the call just made; 1905 is also the
        // code answer() replies with.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1905, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW).putExtra("link", url);
    }

    @Test
    public void startLoadsSiteWithDeviceIdAndSettings() {
        launch(null);
        assertLoaded(SITE);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_image).getVisibility());
    }

    @Test
    public void notificationLinkOpensOnlyTheSitesOwnLinks() {
        launch(link(SITE + "/haber/7"));
        assertLoaded(SITE + "/haber/7");

        // Shares SITE as a plain text prefix but names another host, so it must fall back to SITE.
        controller.newIntent(link(SITE + ".evil.example/haber"));
        assertLoaded(SITE);
        controller.newIntent(link(SITE + "/sohbet"));
        assertLoaded(SITE + "/sohbet");
        controller.newIntent(new Intent().putExtra("other", "x"));
        assertLoaded(SITE);
    }

    @Test
    public void longPressIsConsumed() {
        launch(null);
        assertTrue(page().getOnLongClickListener().onLongClick(webView));
    }

    @Test
    public void offlinePageStartWarnsAsksPermissionsAndReportsSlowPage() throws InterruptedException {
        launch(null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionManager.isNetworkAvailable returns false, so the next
        // page start takes the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        client().onPageStarted(webView, SITE, null);
        assertEquals("Lütfen internet bağlantınızı kontrol edin!", ShadowToast.getTextOfLatestToast());
        // Nothing was granted in this test, so both are requested, microphone first.
        assertRequested(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        // The wait is real time, not looper time; idle() then runs what was posted to the main
        // thread during it.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yavaş internet bağlantısı!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
    }

    @Test
    public void onlineGrantedPageStartIsAcceptedAtOnceAndFinishedPageIsNotSlow() throws InterruptedException {
        // Granted before launch, so the page start finds both and answers the page at once without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launch(null);

        client().onPageStarted(webView, SITE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCEPTED, page().getLastLoadedUrl());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Following an in-site link and starting that page loads nothing more, so the last load
        // stays the link with its header.
        client().shouldOverrideUrlLoading(webView, SITE + "/profil");
        client().onPageStarted(webView, SITE + "/profil", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertLoaded(SITE + "/profil");

        // Finishing before the wait stops the slow warning; with Robolectric's default connected
        // network no toast appears at all.
        client().onPageFinished(webView, SITE);
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void finishedPageShowsViewAndFreesOrientationOnlyForChat() {
        launch(null);
        // A chat path lets the screen rotate freely; any other finished page locks portrait again.
        client().onPageFinished(webView, SITE + "/chat/3");
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        client().onPageFinished(webView, SITE + "/profil");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void followedLinkLoadsWithHeaderAndGivesPageThePermissionObject() throws Exception {
        launch(null);
        assertTrue(client().shouldOverrideUrlLoading(webView, SITE + "/canli"));
        assertLoaded(SITE + "/canli");

        // Following an in-site link registers this object; the test calls its methods by
        // reflection and checks each asks for just the permissions its name gives.
        Object device = page().getJavascriptInterface("device");
        device.getClass().getMethod("askMicrophonePermission").invoke(device);
        assertRequested(Manifest.permission.RECORD_AUDIO);
        device.getClass().getMethod("askCameraPermission").invoke(device);
        assertRequested(Manifest.permission.CAMERA);
        device.getClass().getMethod("askBothPermission").invoke(device);
        assertRequested(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        // A link to another host is still handled here, but loaded without extra headers and with
        // the device object removed.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", page().getLastLoadedUrl());
        assertNull(page().getLastAdditionalHttpHeaders());
        assertNull(page().getJavascriptInterface("device"));
    }

    private String answer(int... grantResults) {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // An empty result pairs with an empty permission list, as when the dialog is dismissed;
        // otherwise both permissions are reported with the given results.
        activity.onRequestPermissionsResult(1905, grantResults.length == 0 ? new String[0] : permissions, grantResults);
        shadowOf(Looper.getMainLooper()).idle();
        return page().getLastLoadedUrl();
    }

    @Test
    public void permissionAnswerIsToldToThePage() {
        launch(null);
        String declined = "javascript:window.userMediaPermissionDeclined();";
        // Replies do not stick: a grant after a cancel is accepted again, and one denial among two
        // makes the answer declined.
        assertEquals(ACCEPTED, answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED));
        assertEquals(declined, answer());
        assertEquals(ACCEPTED, answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED));
        assertEquals(declined, answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED));
        assertEquals(declined, answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
    }
}
