/*
 * The start: a WebView on https://trame.cc/ whose page reaches LocalFiles through the "Disque"
 * JavaScript interface, and whose /local/ requests LocalFiles serves. Every answer goes back to
 * the page as trameReponse(id, erreur, resultat), resultat being JSON text or null.
 */
package tv.bel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
  static final int CHOIX_DOSSIER = 1;
  WebView web;
  LocalFiles files;
  String choixId;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    files = new LocalFiles(this);
    LocalFiles.installServiceWorkerHook(this);
    web = new WebView(this);
    web.setBackgroundColor(getColor(R.color.fond));
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return files.intercept(r); }
    });
    web.addJavascriptInterface(new Object() {
      // Appelé sur le fil du WebView : handle y tourne, seule la réponse passe au fil UI.
      @JavascriptInterface public void appel(String id, String cmd, String args) {
        try {
          Object r = files.handle(cmd, args == null ? null : new JSONObject(args));
          repondre(id, null, r == null ? null : r.toString());
        } catch (Exception e) { repondre(id, String.valueOf(e.getMessage()), null); }
      }
      @JavascriptInterface public void choisirDossier(String id) {
        runOnUiThread(() -> { choixId = id; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), CHOIX_DOSSIER); });
      }
    }, "Disque");
    setContentView(web);
    web.loadUrl("https://trame.cc/");
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req != CHOIX_DOSSIER) return;
    Uri tree = res == RESULT_OK && data != null ? data.getData() : null;
    if (tree == null) { repondre(choixId, "Aucun dossier choisi", null); return; }
    // la permission doit survivre au redémarrage pour les scans suivants
    getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    repondre(choixId, null, JSONObject.quote(tree.toString()));
  }

  void repondre(String id, String err, String json) {
    String js = "trameReponse(" + JSONObject.quote(id) + "," + (err == null ? "null" : JSONObject.quote(err))
      + "," + (json == null ? "null" : JSONObject.quote(json)) + ")";
    runOnUiThread(() -> web.evaluateJavascript(js, null));
  }
}
