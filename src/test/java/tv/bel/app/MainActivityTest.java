/*
 * These tests drive MainActivity the way the page does: they call the "Disque" interface methods
 * by reflection, read back the last JavaScript evaluated on the WebView, and parse the
 * trameReponse arguments as a JSON array. /local/ requests go through the installed WebViewClient
 * or the captured service-worker client. demarre builds a temporary tree, registers DocsProvider
 * over it and starts the activity before each test. /local/ URLs use the keys that the scan
 * command returns, so the serving tests call scan first.
 */
package tv.bel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  MainActivity a;
  WebView web;
  Object page;
  String tree;
  /**
   * Filled with i % 251 so that the pattern does not line up with power-of-two offsets and a
   * misplaced range shows in the bytes; for example, byte 1000 holds 1000 − 3·251 = 247.
   */
  byte[] clip = new byte[102400];

  @Before public void demarre() throws Exception {
    File root = tmp.getRoot();
    // film.mp4 : 1, 2 et 4 aux bords des deux blocs de 64 Ko ; les 0xff, juste hors des blocs, ne comptent pas
    byte[] film = new byte[200000];
    // The last 64 KB block starts at 200000 − 65536 = 134464 and 199992 begins its final 8 bytes;
    // 0xff sits at 65536, one byte past the first block, and at 134456, eight bytes before the
    // last, and the expected hash is the size plus 1 + 2 + 4 only.
    film[0] = 1; film[134464] = 2; film[199992] = 4; film[65536] = film[134456] = (byte) 0xff;
    Files.write(new File(root, "film.mp4").toPath(), film);
    // scanDuDossier expects the BOM gone and the UTF-8 text intact, while the next file must come
    // back as "Cinéma" from windows-1252 bytes; the language is the middle part of each name.
    Files.write(new File(root, "film.en.srt").toPath(), "\ufeff1\nBonjour é".getBytes("UTF-8"));
    Files.write(new File(root, "film.fr.srt").toPath(), "Cinéma".getBytes("windows-1252"));
    // scanDuDossier expects only two entries, so neither this 1000-byte video nor the copy under
    // .cache may appear in the scan.
    Files.write(new File(root, "petit.mp4").toPath(), new byte[1000]);
    for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i % 251);
    new File(root, "sous").mkdir(); new File(root, ".cache").mkdir();
    Files.write(new File(root, "sous/clip.webm").toPath(), clip);
    Files.write(new File(root, ".cache/cache.mp4").toPath(), film);
    Robolectric.setupContentProvider(DocsProvider.class, "tv.bel.docs");
    // The tree's document id is the root's absolute path, which matches the path ids that
    // DocsProvider answers with.
    tree = DocumentsContract.buildTreeDocumentUri("tv.bel.docs", root.getPath()).toString();
    a = Robolectric.setupActivity(MainActivity.class);
    // onCreate passes the WebView to setContentView, so it is the only child of the content frame.
    web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    page = shadowOf(web).getJavascriptInterface("Disque");
  }

  // Appelle l'interface comme la page, et rend les arguments de trameReponse(id, erreur, resultat).
  void page(String methode, String... args) throws Exception {
    // Every public method with that name is invoked with the strings as its arguments, so the
    // count must match the interface method's parameters.
    for (Method m : page.getClass().getMethods()) if (m.getName().equals(methode)) m.invoke(page, (Object[]) args);
  }
  JSONArray appel(String... args) throws Exception { page("appel", args); return reponse(); }
  JSONArray reponse() throws Exception {
    String js = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(js.startsWith("trameReponse("));
    // Index 13 skips "trameReponse(" and the final ")" is dropped, so the bracketed text parses as
    // [id, error, result]; the result is itself quoted JSON and needs a second parse.
    return new JSONArray("[" + js.substring(13, js.length() - 1) + "]");
  }
  JSONObject ok(String cmd, String args) throws Exception {
    JSONArray r = appel("7", cmd, args);
    assertEquals("7", r.getString(0)); assertTrue(r.isNull(1));
    // The id "7" must come back unchanged with a null error, and a null result is returned as
    // null.
    return r.isNull(2) ? null : new JSONObject(r.getString(2));
  }
  String erreur(String cmd, String args) throws Exception {
    JSONArray r = appel("8", cmd, args);
    assertTrue(r.isNull(2));
    return r.getString(1);
  }
  /**
   * Entries are keyed by file name only, so two scanned files with the same name in different
   * folders would keep just the last one.
   */
  Map<String, JSONObject> scan() throws Exception {
    JSONArray fs = ok("scan", new JSONObject().put("path", tree).toString()).getJSONArray("files");
    Map<String, JSONObject> m = new HashMap<>();
    for (int i = 0; i < fs.length(); i++) m.put(fs.getJSONObject(i).getString("name"), fs.getJSONObject(i));
    return m;
  }
  /**
   * Only the URL and an optional Range header vary, and the method is always GET.
   */
  static WebResourceRequest req(String url, String range) {
    Map<String, String> h = new HashMap<>();
    if (range != null) h.put("Range", range);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return h; }
    };
  }
  WebResourceResponse get(String url, String range) {
    // This goes through the WebViewClient from onCreate, which hands each request to
    // files.intercept.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, req(url, range));
  }
  static byte[] corps(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

  @Test public void demarreSurLaPage() {
    TypedArray t = a.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground, android.R.attr.colorAccent });
    assertEquals(a.getColor(R.color.fond), ((ColorDrawable) t.getDrawable(0)).getColor());
    assertEquals(a.getColor(R.color.ambre), t.getColor(1, 0));
    assertEquals("https://trame.cc/", shadowOf(web).getLastLoadedUrl());
  }

  /**
   * The first pick succeeds with id "3"; the second starts a new pick with id "4" and cancels it
   * with null data, so onActivityResult takes the "Aucun dossier choisi" branch and answers id
   * "4".
   */
  @Test public void choixDuDossier() throws Exception {
    page("choisirDossier", "3");
    Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, i.getAction());
    shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
    JSONArray r = reponse();
    assertEquals("3", r.getString(0)); assertTrue(r.isNull(1));
    // The result is JSONObject.quote of the tree, a JSON string literal, so wrapping it in
    // brackets recovers the plain URI.
    assertEquals(tree, new JSONArray("[" + r.getString(2) + "]").getString(0));
    assertEquals(Uri.parse(tree), a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    page("choisirDossier", "4");
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    r = reponse();
    assertEquals("4", r.getString(0)); assertEquals("Aucun dossier choisi", r.getString(1)); assertTrue(r.isNull(2));
  }

  @Test public void scanDuDossier() throws Exception {
    Map<String, JSONObject> fs = scan();
    assertEquals(2, fs.size());
    JSONObject film = fs.get("film.mp4"), c = fs.get("clip.webm");
    // Keys must be 'a' followed by 24 hex digits and must differ between the two files.
    assertTrue(film.getString("key").matches("a[0-9a-f]{24}"));
    assertFalse(film.getString("key").equals(c.getString("key")));
    assertEquals("video/mp4", film.getString("mime")); assertEquals(200000, film.getLong("size"));
    // 200000 + 7 = 200007, or 30d47 in hex, so the expected string is "0000000000030d47".
    assertEquals(String.format("%016x", 200000 + 1 + 2 + 4), film.getString("hash"));
    assertEquals("video/webm", c.getString("mime"));
    assertFalse(c.has("hash")); assertFalse(c.has("subs"));
    Map<String, String> subs = new HashMap<>();
    JSONArray ss = film.getJSONArray("subs");
    for (int i = 0; i < ss.length(); i++) subs.put(ss.getJSONObject(i).getString("lang"), ss.getJSONObject(i).getString("text"));
    assertEquals(Map.of("en", "1\nBonjour é", "fr", "Cinéma"), subs);
  }

  @Test public void copies() throws Exception {
    String k = "{\"key\":\"k1\"";
    ok("storeBegin", k + "}");
    // Chunks arrive out of order, "def" at offset 3 before "abc" at offset 0, yet the served body
    // must read "abcdef".
    ok("storeChunk", k + ",\"offset\":3,\"data\":\"" + Base64.encodeToString("def".getBytes(), Base64.NO_WRAP) + "\"}");
    ok("storeChunk", k + ",\"offset\":0,\"data\":\"" + Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP) + "\"}");
    // Until storeDone the key must not be listed, and copies is sent with null args.
    assertEquals("[]", ok("copies", null).getJSONArray("keys").toString());
    ok("storeDone", k + ",\"size\":6,\"mime\":\"video/webm\"}");
    assertEquals("[\"k1\"]", ok("copies", null).getJSONArray("keys").toString());
    WebResourceResponse r = get("https://trame.cc/local/k1", null);
    assertEquals("video/webm", r.getMimeType());
    assertEquals("abcdef", new String(corps(r)));
    ok("dropCopy", k + "}");
    assertEquals("[]", ok("copies", null).getJSONArray("keys").toString());
    assertEquals(404, get("https://trame.cc/local/k1", null).getStatusCode());
    ok("storeBegin", k + "}");
    // A fresh storeBegin with no chunks followed by storeDone claiming 6 bytes must fail.
    assertEquals("Copie incomplète", erreur("storeDone", k + ",\"size\":6}"));
    assertTrue(ok("freeSpace", null).getLong("bytes") > 0);
  }

  @Test public void erreurs() throws Exception {
    assertEquals("Commande inconnue : rien", erreur("rien", "{}"));
    // A key containing "../" must be refused before any data is written.
    assertEquals("Identifiant invalide", erreur("storeChunk", "{\"key\":\"../x\",\"offset\":0,\"data\":\"\"}"));
  }

  @Test public void sertLesPlages() throws Exception {
    String u = "https://trame.cc/local/" + scan().get("clip.webm").getString("key");
    WebResourceResponse r = get(u, null);
    assertEquals(200, r.getStatusCode()); assertEquals("bytes", r.getResponseHeaders().get("Accept-Ranges"));
    assertTrue(Arrays.equals(clip, corps(r)));
    r = get(u, "bytes=1000-1009");
    // The range end is inclusive, so 1000-1009 is 10 bytes, reported over the full length 102400.
    assertEquals(206, r.getStatusCode()); assertEquals("bytes 1000-1009/102400", r.getResponseHeaders().get("Content-Range"));
    assertTrue(Arrays.equals(Arrays.copyOfRange(clip, 1000, 1010), corps(r)));
    r = get(u, "bytes=1000-1009");
    // Skipping 3 bytes of the range body leaves bytes 1003 to 1009.
    assertEquals(3, r.getData().skip(3));
    assertTrue(Arrays.equals(Arrays.copyOfRange(clip, 1003, 1010), corps(r)));
    // A suffix range of 5 means the last 5 bytes, 102395 to 102399.
    r = get(u, "bytes=-5");
    assertEquals(206, r.getStatusCode());
    assertTrue(Arrays.equals(Arrays.copyOfRange(clip, 102395, 102400), corps(r)));
    // A start equal to the length lies past the last byte, so the range cannot be satisfied.
    assertEquals(416, get(u, "bytes=102400-").getStatusCode());
    assertEquals(404, get("https://trame.cc/local/inconnue", null).getStatusCode());
    // A null response lets the WebView load the request itself, both for paths outside /local/ and
    // for other hosts.
    assertNull(get("https://trame.cc/film.mp4", null));
    assertNull(get("https://ailleurs.cc/local/x", null));
    // sans descripteur, le flux de repli sert la même plage
    File f = new File(tmp.getRoot(), "sous/clip.webm");
    // The document URI uses the file path as its id, the same id DocsProvider issues; once the
    // file is deleted, openFile can no longer open it.
    shadowOf(a.getContentResolver()).registerInputStream(DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), f.getPath()), new ByteArrayInputStream(clip));
    assertTrue(f.delete());
    r = get(u, "bytes=1000-1009");
    assertEquals(206, r.getStatusCode());
    assertTrue(Arrays.equals(Arrays.copyOfRange(clip, 1000, 1010), corps(r)));
  }

  /**
   * The shadow catches the client that installServiceWorkerHook hands over in onCreate; a range of
   * 10 to 12 yields bytes 10, 11 and 12, since those values are below 251.
   */
  @Config(shadows = ShadowServiceWorkerController.class)
  @Test public void sertLeServiceWorker() throws Exception {
    String u = "https://trame.cc/local/" + scan().get("clip.webm").getString("key");
    WebResourceResponse r = ShadowServiceWorkerController.client.shouldInterceptRequest(req(u, "bytes=10-12"));
    assertEquals(206, r.getStatusCode());
    assertTrue(Arrays.equals(new byte[] { 10, 11, 12 }, corps(r)));
  }
}
