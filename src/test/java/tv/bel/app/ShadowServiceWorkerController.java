/* Test-only shadow: gives LocalFiles a ServiceWorkerController that keeps the client it is handed. */
package tv.bel.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  /**
   * Holds the last client passed to setServiceWorkerClient, so a test can call its
   * shouldInterceptRequest directly.
   */
  static ServiceWorkerClient client;
  @Implementation public static ServiceWorkerController getInstance() {
    // Each call returns a new controller whose settings are null and which only records the
    // client.
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    };
  }
}
