/*
 * Robolectric tests that drive MainActivity through its WebView. setUp launches the activity,
 * takes the PagesClient and the SkNative JavaScript interface off the shadow WebView, and starts a
 * page on the https site so that host-checked calls are allowed. Each test then calls client
 * callbacks or SkNative methods directly. It checks the results through Robolectric shadows:
 * started intents, the last loaded URL, content resolver inserts, updates and deletes, and toasts.
 * MainActivity.currentHost is static, so whichever page start or history update came last decides
 * the host for every later call.
 */
package ru.obdatia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceWorkerControllerShadow.class)
public class MainActivityTest {

    /**
     * The bytes are a PDF header, and BASE64 is them in the form saveFile takes, so tests can
     * compare what was written against PDF.
     */
    static final byte[] PDF = "%PDF-1.4".getBytes();
    static final String BASE64 = Base64.encodeToString(PDF, Base64.DEFAULT);

    MainActivity activity;
    WebView webView;
    MainActivity.PagesClient client;
    MainActivity.SkNative skNative;

    /**
     * setup() runs the full activity lifecycle before the bridge's WebView is returned, and each
     * call builds a new activity, which is how a second launch is simulated.
     */
    static WebView launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    /**
     * Builds a main-frame GET with a gesture and no headers, so only the URL differs between the
     * requests the tests send.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the display name of the index-th resolver insert, in call order: index 0 is the first
     * save that reached the resolver, and refused saves add no entry.
     */
    String savedName(int index) {
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(index)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    @Before
    public void setUp() {
        // Registers a current WebView package with a version name before launching, so startup
        // code that asks for the WebView package gets one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        webView = launch();
        activity = (MainActivity) webView.getContext();
        client = (MainActivity.PagesClient) shadowOf(webView).getWebViewClient();
        skNative = (MainActivity.SkNative) shadowOf(webView).getJavascriptInterface("SkNative");
        // Sets currentHost to the site, which saveFile requires; saveFileRefusalsAndSafeNames
        // shows that another host makes it answer "error: host".
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
    }

    @Test
    public void start() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.PagesClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("SkNative") instanceof MainActivity.SkNative);
    }

    @Test
    public void firstLaunchOnlyLoadsTheMigratePage() {
        // Idling runs the loads posted at startup. A first launch loads only MIGRATE_URL and sets
        // migrated_localhost in the "sk" preferences. The second launch in the same test sees that
        // flag and loads the site root instead.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.MIGRATE_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.getSharedPreferences("sk", 0).getBoolean("migrated_localhost", false));
        WebView second = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://svoya-karta.ru", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void currentHostIsTheHttpsHost() {
        // The mixed-case host is stored lowercased, and an http page start clears it to an empty
        // string, so only https pages set a host.
        client.doUpdateVisitedHistory(webView, "https://SVOYA-KARTA.ru/map", false);
        assertEquals("svoya-karta.ru", MainActivity.currentHost);
        client.onPageStarted(webView, "http://svoya-karta.ru/", null);
        assertEquals("", MainActivity.currentHost);
    }

    @Test
    public void outsideLinksGoToTheSystem() {
        // A tel: link and an https link off the site are both handed to the system as browsable
        // ACTION_VIEW intents with the override returning true; the site's own page returns false
        // and stays in the WebView.
        for (String url : new String[] {"tel:+79990000000", "https://qr.nspk.ru/AS1000"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://svoya-karta.ru/map")));
    }

    @Test
    public void intentLinksLoseTheirComponentAndFallBackToHttp() {
        String link = "intent://pay#Intent;scheme=bank;component=com.bank/.Pay;S.browser_fallback_url=%s;SEL;component=com.bank/.Pay;end";
        String https = String.format(link, Uri.encode("https://bank.ru/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(https)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("bank://pay", intent.getDataString());
        assertEquals("https://bank.ru/", intent.getStringExtra("browser_fallback_url"));
        assertNull(intent.getComponent());
        assertNull(intent.getSelector());

        // Makes starting an unresolvable intent fail, as if no app handled bank:. A market:
        // fallback is then not loaded in the WebView (the last URL stays the same), while an https
        // fallback is.
        shadowOf(activity.getApplication()).checkActivities(true);
        String before = shadowOf(webView).getLastLoadedUrl();
        client.shouldOverrideUrlLoading(webView, request(String.format(link, Uri.encode("market://bank"))));
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, request(https));
        assertEquals("https://bank.ru/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void localhostPagesComeFromTheAssets() throws IOException {
        // The migrate URL is answered with the asset public/sk-migrate.html as text/html. Other
        // localhost paths get null and go to the network. The same file name on the site host is
        // also answered.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(MainActivity.MIGRATE_URL));
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("public/sk-migrate.html").readAllBytes(),
                page.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(webView, request("https://localhost/map")));
        assertNotNull(client.shouldInterceptRequest(webView, request("https://svoya-karta.ru/sk-migrate.html")));
    }

    @Test
    public void savesToDownloadsAndOpens() throws IOException {
        // With the default SDK (Vanilla Ice Cream, per the restore below), saveFile inserts a
        // Downloads row with IS_PENDING 1, writes the bytes, then updates IS_PENDING to 0,
        // returning "downloads".
        assertEquals("downloads", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals("map.pdf", savedName(0));
        assertEquals(1, resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.Downloads.IS_PENDING));
        ShadowContentResolver.UpdateStatement released = resolver.getUpdateStatements().get(0);
        assertEquals(0, released.getContentValues().get(MediaStore.Downloads.IS_PENDING));
        assertArrayEquals(PDF, activity.getContentResolver().openInputStream(released.getUri()).readAllBytes());

        // Idling runs the work the save left on the main thread: a toast that names the file and a
        // view intent for the same row.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("map.pdf"));
        assertEquals(released.getUri(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void saveFileRefusalsAndSafeNames() {
        // Refusals happen before anything is inserted: html is an unaccepted type, null data fails
        // as size, and undecodable text reports the exception's simple name. Names are cleaned:
        // "a/b:c.pdf" becomes "a_b_c.pdf", and ".png" with no base name becomes "svoya-karta.png".
        assertEquals("error: type", skNative.saveFile(BASE64, "map.html", "text/html"));
        assertEquals("error: size", skNative.saveFile(null, "map.pdf", "application/pdf"));
        assertEquals("error: IllegalArgumentException", skNative.saveFile("not base64!", "map.pdf", "application/pdf"));
        skNative.saveFile(BASE64, "a/b:c.pdf", "application/pdf");
        skNative.saveFile(BASE64, ".png", "image/png");
        assertEquals("a_b_c.pdf", savedName(0));
        assertEquals("svoya-karta.png", savedName(1));
        client.onPageStarted(webView, "https://other.ru/", null);
        assertEquals("error: host", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
    }

    @Test
    public void failedWriteDeletesTheEntry() {
        // The test expects the first insert in a fresh resolver at id 1, so a stream that always
        // throws is registered for that row in advance. The save must report the IOException and
        // delete the half-written entry.
        Uri entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        assertEquals("error: IOException", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        assertEquals(entry, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void belowAndroid10SavesToTheCacheThroughFileProvider() throws IOException {
        // SDK_INT is a static field that outlives the test, so finally restores the default. Under
        // P the file goes to cacheDir/files and is opened through the ru.obdatia.app.fileprovider
        // content URI, returning "opened".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("opened", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertArrayEquals(PDF, Files.readAllBytes(new File(activity.getCacheDir(), "files/map.pdf").toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://ru.obdatia.app.fileprovider/files/map.pdf",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkKind() {
        // The active network's capabilities are set to Wi-Fi and then cellular to check each
        // answer. With no active network info the answer is "none".
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR}) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
            assertEquals(transport == NetworkCapabilities.TRANSPORT_WIFI ? "wifi" : "cellular", skNative.network());
        }
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("none", skNative.network());
    }
}
