package ru.obdatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceWorkerControllerShadow.class)
public class MainActivityTest {

    static final byte[] PDF = "%PDF-1.4".getBytes();
    static final String BASE64 = Base64.encodeToString(PDF, Base64.DEFAULT);

    MainActivity activity;
    WebView webView;
    MainActivity.PagesClient client;
    MainActivity.SkNative skNative;

    static WebView launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Before
    public void setUp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        webView = launch();
        activity = (MainActivity) webView.getContext();
        client = (MainActivity.PagesClient) shadowOf(webView).getWebViewClient();
        skNative = (MainActivity.SkNative) shadowOf(webView).getJavascriptInterface("SkNative");
    }

    @Test
    public void start() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.PagesClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("SkNative") instanceof MainActivity.SkNative);
    }

    @Test
    public void firstLaunchOnlyLoadsTheMigratePage() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.MIGRATE_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.getSharedPreferences("sk", 0).getBoolean("migrated_localhost", false));
        WebView second = launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://svoya-karta.ru", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void currentHostIsTheHttpsHost() {
        client.onPageStarted(webView, "https://SVOYA-KARTA.ru/map", null);
        assertEquals("svoya-karta.ru", MainActivity.currentHost);
        client.doUpdateVisitedHistory(webView, "http://svoya-karta.ru/", false);
        assertEquals("", MainActivity.currentHost);
    }

    @Test
    public void outsideLinksGoToTheSystem() {
        for (String url : new String[] {"tel:+79990000000", "https://qr.nspk.ru/AS1000"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            assertNull(intent.getComponent());
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://svoya-karta.ru/map")));
    }

    @Test
    public void intentLinksLoseTheirComponentAndFallBackToHttps() {
        String link = "intent://pay#Intent;scheme=bank;component=com.bank/.Pay;S.browser_fallback_url=%s;end";
        String https = String.format(link, Uri.encode("https://bank.ru/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(https)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("bank://pay", intent.getDataString());
        assertEquals("https://bank.ru/", intent.getStringExtra("browser_fallback_url"));
        assertNull(intent.getComponent());

        shadowOf(activity.getApplication()).checkActivities(true);
        String before = shadowOf(webView).getLastLoadedUrl();
        assertTrue(client.shouldOverrideUrlLoading(webView, request(String.format(link, "market%3A%2F%2Fbank"))));
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, request(https));
        assertEquals("https://bank.ru/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void localhostPagesComeFromTheAssets() throws IOException {
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(MainActivity.MIGRATE_URL));
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("public/sk-migrate.html").readAllBytes(),
                page.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(webView, request("https://localhost/map")));
        assertNotNull(client.shouldInterceptRequest(webView, request("https://svoya-karta.ru/sk-migrate.html")));
    }

    @Test
    public void savesToDownloadsAndOpens() throws IOException {
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
        assertEquals("downloads", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("map.pdf", inserted.get(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(1, inserted.get(MediaStore.Downloads.IS_PENDING));
        ShadowContentResolver.UpdateStatement released = resolver.getUpdateStatements().get(0);
        assertEquals(0, released.getContentValues().get(MediaStore.Downloads.IS_PENDING));
        assertArrayEquals(PDF, activity.getContentResolver().openInputStream(released.getUri()).readAllBytes());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("map.pdf"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(released.getUri(), open.getData());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void saveFileRefusals() {
        client.onPageStarted(webView, "https://other.ru/", null);
        assertEquals("error: host", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
        assertEquals("error: type", skNative.saveFile(BASE64, "map.html", "text/html"));
        assertEquals("error: size", skNative.saveFile(null, "map.pdf", "application/pdf"));
        assertEquals("error: IllegalArgumentException", skNative.saveFile("not base64!", "map.pdf", "application/pdf"));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void savedNamesAreMadeSafe() {
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
        skNative.saveFile(BASE64, "a/b:c.pdf", "application/pdf");
        skNative.saveFile(BASE64, ".png", "image/png");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals("a_b_c.pdf", resolver.getInsertStatements().get(0).getContentValues()
                .get(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("svoya-karta.png", resolver.getInsertStatements().get(1).getContentValues()
                .get(MediaStore.Downloads.DISPLAY_NAME));
    }

    @Test
    public void failedWriteDeletesTheEntry() {
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri entry = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        resolver.registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        assertEquals("error: IOException", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        assertEquals(entry, resolver.getDeletedUris().get(0));
    }

    @Test
    public void belowAndroid10SavesToTheCacheThroughFileProvider() throws IOException {
        client.onPageStarted(webView, "https://svoya-karta.ru/", null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals("opened", skNative.saveFile(BASE64, "map.pdf", "application/pdf"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertArrayEquals(PDF, Files.readAllBytes(new File(activity.getCacheDir(), "files/map.pdf").toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://ru.obdatia.app.fileprovider/files/map.pdf",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkKind() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        assertEquals("wifi", skNative.network());
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), cellular);
        assertEquals("cellular", skNative.network());
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("none", skNative.network());
    }
}
