/*
 * Hosts a Capacitor web app and adds native behaviour around its WebView. onCreate installs
 * PagesClient, which writes the https host of each page into the shared volatile currentHost,
 * hands non-web links to other apps and serves some localhost pages straight from assets. It also
 * exposes SkNative to page script. SkNative.saveFile reads currentHost, so saving works only while
 * the client has recorded the required host; it decodes base64, writes the file to the cache or to
 * Downloads, then opens it on the main thread. A preference flag opens the migration page once, on
 * first launch.
 */
package ru.obdatia.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BridgeActivity {

    // Страница переноса данных; отдаётся из assets (см. PagesClient).
    static final String MIGRATE_URL = "https://localhost/sk-migrate.html";

    // Хост текущей страницы; обновляет PagesClient, проверяет SkNative.
    static volatile String currentHost = "";

    // MIME, которые разрешено сохранять через SkNative.saveFile.
    static final Set<String> SAVE_TYPES = new HashSet<>(Arrays.asList(
            "application/pdf",
            "image/png",
            "image/jpeg",
            "image/svg+xml"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is installed before the interface and before the migration load, so the first
        // page already gets host tracking and asset routing.
        bridge.setWebViewClient(new PagesClient(bridge));
        // Нативный мост: сохранение файла из страницы как байтов.
        bridge.getWebView().addJavascriptInterface(new SkNative(this), "SkNative");

        // Один раз, при первом запуске, открываем страницу переноса данных.
        SharedPreferences sk = getSharedPreferences("sk", MODE_PRIVATE);
        // The flag is written before the load is queued, so the migration page is shown at most
        // once even if it fails to load.
        if (!sk.getBoolean("migrated_localhost", false)) {
            sk.edit().putBoolean("migrated_localhost", true).apply();
            // post defers loadUrl until after onCreate returns and runs it on the view's thread.
            bridge.getWebView().post(() ->
                bridge.getWebView().loadUrl(MIGRATE_URL));
        }
    }

    // Клиент приложения:
    //  1. запоминает хост текущей страницы (только https);
    //  2. выпускает внешние ссылки (не http/https и qr.nspk.ru) наружу;
    //  3. отдаёт из assets sk-migrate.html и index.html для путей localhost
    //     без расширения.
    static class PagesClient extends BridgeWebViewClient {

        PagesClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // onPageStarted covers full loads and doUpdateVisitedHistory also fires on in-page
            // history changes, so currentHost follows the URL the page currently shows.
            MainActivity.currentHost = hostOf(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            MainActivity.currentHost = hostOf(url);
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        // Хост в нижнем регистре для https-адресов, иначе пустая строка.
        static String hostOf(String url) {
            // Any URL that is not https, has no host or fails to parse yields the empty string,
            // which never equals the host saveFile requires; an http page on the right host still
            // gives empty.
            String host = "";
            try {
                Uri uri = Uri.parse(url);
                if ("https".equals(uri.getScheme()) && uri.getHost() != null) {
                    // Lowercasing lets a mixed-case host still compare equal in saveFile.
                    host = uri.getHost().toLowerCase();
                }
            } catch (Exception ignored) { }
            return host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // A missing scheme becomes empty, which counts as foreign below.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            // http(s) остаётся в WebView, кроме qr.nspk.ru — его отдаём системе.
            boolean foreign = !"http".equals(scheme) && !"https".equals(scheme)
                    || "qr.nspk.ru".equalsIgnoreCase(uri.getHost());
            // foreign groups as (not http and not https) or host match, so tel: or intent: links
            // and any http(s) link to that one host leave the WebView, while other http(s) links
            // go to the Capacitor client.
            if (!foreign) return super.shouldOverrideUrlLoading(view, request);
            try {
                // intent: разбираем целиком, вместе с extras (в т.ч. fallback).
                Intent intent = scheme.equals("intent")
                        ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, uri);
                // BROWSABLE limits resolution to activities that accept links opened from a
                // browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Ссылка не может сама указать конкретный компонент, ни прямо, ни через selector.
                intent.setComponent(null);
                intent.setSelector(null);
                // Throws when no activity matches, which lands in the catch.
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                // Only intent: links have a fallback; a failing tel: or similar link is dropped
                // silently.
                if (scheme.equals("intent")) {
                    try {
                        // The URI is parsed again because the intent from the try is out of scope
                        // and may never have been built.
                        String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                                .getStringExtra("browser_fallback_url");
                        if (fallback != null) {
                            String fallbackScheme = Uri.parse(fallback).getScheme();
                            // Only an http or https fallback is loaded, and inside this WebView.
                            if ("http".equalsIgnoreCase(fallbackScheme)
                                    || "https".equalsIgnoreCase(fallbackScheme)) {
                                view.loadUrl(fallback);
                            }
                        }
                    } catch (Exception ignored) { }
                }
            }
            // Returning true for every foreign link, failed ones included, keeps the WebView from
            // loading it itself.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            String lastSegment = uri.getLastPathSegment();
            // sk-migrate.html лежит в assets и отдаётся только для localhost.
            if ("localhost".equals(uri.getHost()) && "/sk-migrate.html".equals(path)) {
                // Served for any scheme with host localhost; if the asset is missing the request
                // goes on to the check below and then to super.
                try {
                    InputStream in = view.getContext().getAssets().open("public/sk-migrate.html");
                    return new WebResourceResponse("text/html", "UTF-8", in);
                } catch (IOException e) { /* пойдём по обычному пути */ }
            }
            // Путь без расширения — каталог: отдаём его index.html из assets.
            if ("localhost".equals(uri.getHost()) && path != null && !path.equals("/")
                    && (lastSegment == null || !lastSegment.contains("."))) {
                // A path of /cards or /cards/ maps to public/cards/index.html; /app.js fails the
                // dot test and / is left to super.
                String assetPath = "public" + (path.endsWith("/") ? path : path + "/") + "index.html";
                try {
                    InputStream in = view.getContext().getAssets().open(assetPath);
                    return new WebResourceResponse("text/html", "UTF-8", in);
                } catch (IOException e) { /* нет в сборке — обычный путь */ }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }

    // Нативный мост (см. addJavascriptInterface в onCreate).
    static class SkNative {
        /**
         * The activity passed in onCreate, used for files, the content resolver, toasts and
         * starting viewers.
         */
        private final Context context;

        SkNative(Context context) { this.context = context; }

        // Предельная длина строки base64.
        static final int MAX_LENGTH = 28000000;

        @JavascriptInterface
        public String saveFile(String base64, String name, String mime) {
            // Checks run before any decoding: wrong host, a MIME not in SAVE_TYPES (exact,
            // case-sensitive match) or null or oversized base64 each return an error string
            // without touching storage.
            if (!"svoya-karta.ru".equals(MainActivity.currentHost)) return "error: host";
            if (!MainActivity.SAVE_TYPES.contains(mime)) return "error: type";
            // The limit counts base64 characters; at 4 characters per 3 bytes it allows at most
            // 21,000,000 decoded bytes.
            if (base64 == null || base64.length() > MAX_LENGTH) return "error: size";
            Uri uri = null;
            try {
                // Invalid base64 throws IllegalArgumentException and a null name throws at
                // replaceAll; both reach the outer catch and return error plus the class name.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // Path separators, reserved characters and control characters become underscores,
                // e.g. a/b:c.pdf becomes a_b_c.pdf.
                String fileName = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                // Keeping the last 100 characters preserves the extension; a 130-character name
                // loses its first 30.
                if (fileName.length() > 100) fileName = fileName.substring(fileName.length() - 100);
                // An empty name or one starting with a dot gets a fixed prefix, so .pdf is not
                // saved as a hidden file.
                if (fileName.isEmpty() || fileName.startsWith(".")) fileName = "svoya-karta" + fileName;

                String where;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Пишем в кеш и отдаём файл внешнему приложению через FileProvider.
                    File dir = new File(context.getCacheDir(), "files");
                    // If the folder cannot be made, the FileOutputStream below throws and an error
                    // string is returned.
                    dir.mkdirs();
                    // A file of the same name in this folder is replaced.
                    File f = new File(dir, fileName);
                    try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
                    // The authority is the package name plus .fileprovider; getUriForFile throws
                    // unless a provider with that authority covers this folder.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
                    where = "opened";
                } else {
                    // API 29+: в общую папку «Загрузки» через MediaStore.
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are
                    // written.
                    cv.put(MediaStore.Downloads.IS_PENDING, 1);
                    uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // A null insert returns directly; nothing was created, so nothing needs
                    // deleting.
                    if (uri == null) return "error: no uri";
                    try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                        if (out == null) throw new IOException("no stream");
                        out.write(data);
                    }
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Downloads.IS_PENDING, 0);
                    // Clearing IS_PENDING publishes the finished file.
                    context.getContentResolver().update(uri, done, null, null);
                    where = "downloads";
                }
                // Файл записан: дальше при ошибке его не удаляем.
                Uri saved = uri;
                uri = null;
                // saved, inDownloads and shownName are final copies so the lambda can capture
                // them.
                boolean inDownloads = where.equals("downloads");
                String shownName = fileName;
                // Открытие — для обоих путей, в главном потоке.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // JavascriptInterface methods run on the WebView's bridge thread, so the toast
                    // and activity start are posted to the main looper; saveFile returns before
                    // they run.
                    if (inDownloads) {
                        Toast.makeText(context, "Файл сохранён в «Загрузки»: " + shownName,
                                Toast.LENGTH_LONG).show();
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(saved, mime);
                        // The read grant lets the viewer open the FileProvider or MediaStore URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // With no viewer, the cache copy gets a toast; the Downloads copy was
                        // already announced.
                        if (!inDownloads) {
                            Toast.makeText(context, "Нет программы, чтобы открыть файл",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The page receives opened or downloads, or an error: string on failure.
                return where;
            } catch (Exception e) {
                // Недописанную запись в «Загрузках» удаляем.
                if (uri != null) try {
                    // A Downloads entry that failed while pending is removed; a failure of the
                    // delete itself is ignored and the error class is still returned.
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                }
                return "error: " + e.getClass().getSimpleName();
            }
        }

        @JavascriptInterface
        public String network() {
            // Any exception, including a missing service, yields unknown.
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network net = cm.getActiveNetwork();
                NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
                // No active network, or no capabilities for it, returns none.
                if (caps == null) return "none";
                // Ethernet is reported as wifi too.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    return "wifi";
                // Other transports are sorted by metering: metered gives cellular, otherwise
                // unmetered, so an unmetered mobile link returns unmetered.
                return cm.isActiveNetworkMetered() ? "cellular" : "unmetered";
            } catch (Exception e) { return "unknown"; }
        }
    }
}
