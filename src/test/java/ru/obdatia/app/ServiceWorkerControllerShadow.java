/*
 * Robolectric shadow whose getInstance returns a new ServiceWorkerController each time, with null
 * settings and a client setter that ignores its argument, so that MainActivityTest's launch gets
 * through the service worker setup without a WebView provider.
 */
package ru.obdatia.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the device's WebView provider, which Robolectric lacks:
// Bridge.loadWebView asks it for the service worker controller.
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
