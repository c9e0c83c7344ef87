/*
 * Gives the web page access to a user-chosen document tree. scan walks the tree and records each
 * video in the "bibliotheque" preferences as a short key mapped to "uri|size|mime". serve answers
 * /local/<key> requests from those entries, with byte-range support, and handle dispatches page
 * commands, including ones that store downloaded copies and register them under the same kind of
 * entry. The preferences are the shared state: scan, storeDone and dropCopy write them and serve
 * only reads them, so a key must be scanned or stored before it can be served.
 */
package tv.bel.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Pont "disque" : permet à la page de parcourir un dossier choisi par l'utilisateur (SAF) et d'en lire
// les fichiers via des adresses /local/.
class LocalFiles {
  static final String[] EXT = { ".mp4", ".m4v", ".webm", ".mkv", ".mov", ".avi", ".ogv", ".3gp" };
  final Context ctx;
  final SharedPreferences prefs;
  /**
   * Process-wide flag, guarded by the synchronized installer, so the service worker client is set
   * at most once.
   */
  static boolean swInstalled = false;

  LocalFiles(Context ctx) { this.ctx = ctx; prefs = ctx.getSharedPreferences("bibliotheque", Context.MODE_PRIVATE); }

  // sert aussi les requêtes /local/ faites par un service worker
  static synchronized void installServiceWorkerHook(Context ctx) {
    if (swInstalled) return;
    // Holds the application context rather than the caller's, since this instance lives as long as
    // the hook.
    final LocalFiles lf = new LocalFiles(ctx.getApplicationContext());
    try {
      ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
        @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) { return lf.intercept(r); }
      });
      // Set only after registration succeeds; if it throws, the flag stays false and a later call
      // tries again.
      swInstalled = true;
    } catch (Exception ignored) {}
  }

  // même règle pour la page (WebViewClient) et pour son service worker
  WebResourceResponse intercept(WebResourceRequest r) {
    Uri u = r.getUrl();
    // Returning null leaves the request to the WebView; only paths under /local/ on the
    // app's fixed host are answered here.
    if (!"trame.cc".equals(u.getHost()) || u.getPath() == null || !u.getPath().startsWith("/local/")) return null;
    // substring(7) drops the seven characters of "/local/", so /local/abc serves key "abc"
    // after URL-decoding.
    return serve(Uri.decode(u.getPath().substring(7)), r.getRequestHeaders());
  }

  // clé courte et stable tirée de l'URI du document (SHA-1 tronqué)
  static String keyOf(String uri) {
    try {
      // The result is always "a" plus the first 12 digest bytes as 24 hex digits, 25 characters in
      // all, which passes safe(); the fallback gives "a" plus at most 8 hex digits, which also
      // passes.
      byte[] h = MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder("a");
      for (int i = 0; i < 12; i++) sb.append(String.format("%02x", h[i]));
      return sb.toString();
    } catch (Exception e) { return "a" + Integer.toHexString(uri.hashCode()); }
  }

  static boolean isVideo(String name, String mime) {
    if (mime != null && mime.startsWith("video/")) return true;
    String l = name == null ? "" : name.toLowerCase(Locale.ROOT);
    for (String e : EXT) if (l.endsWith(e)) return true;
    return false;
  }

  static String mimeOf(String name, String mime) {
    if (mime != null && mime.startsWith("video/")) return mime;
    String l = name.toLowerCase(Locale.ROOT);
    if (l.endsWith(".webm")) return "video/webm";
    if (l.endsWith(".mkv")) return "video/x-matroska";
    if (l.endsWith(".mov")) return "video/quicktime";
    if (l.endsWith(".3gp")) return "video/3gpp";
    return "video/mp4";
  }

  // OpenSubtitles : 64 bits little-endian sommes sur les 64 Ko du début et de la fin + la taille.
  String hash(Uri doc, long size) {
    if (size < 131072) return null; // trop petit pour deux blocs de 64 Ko
    try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(doc, "r");
         FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
         FileChannel ch = in.getChannel()) {
      // The sum starts from the size and adds every 8-byte little-endian word, wrapping modulo
      // 2^64 as Java long addition does.
      long h = size; ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
      // Example: size 200000 reads offsets 0 and 134464; below 131072 bytes the two blocks would
      // overlap, which the guard above excludes.
      long[] pos = { 0, size - 65536 };
      for (long at : pos) {
        b.clear(); ch.position(at);
        // Loops because one channel read may return fewer bytes than asked, and stops early at end
        // of file.
        while (b.hasRemaining() && ch.read(b) > 0) {}
        b.flip();
        while (b.remaining() >= 8) h += b.getLong();
      }
      // Printed as 16 zero-padded hex digits; a negative sum prints in its two's-complement form.
      return String.format("%016x", h);
    } catch (Exception e) { return null; }
  }

  // Sous-titre local : lu en entier, en UTF-8 ou à défaut en windows-1252.
  String readText(Uri doc) {
    // Any failure to open or read yields an empty string, never null.
    try (InputStream in = ctx.getContentResolver().openInputStream(doc)) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[16384]; int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
      byte[] all = bo.toByteArray();
      // A fresh decoder throws on malformed input instead of substituting characters, which is
      // what sends non-UTF-8 files to the windows-1252 branch.
      try { CharsetDecoder d = StandardCharsets.UTF_8.newDecoder();
        // Removes every U+FEFF, including a leading byte-order mark.
        return d.decode(ByteBuffer.wrap(all)).toString().replace("\ufeff", "");
      } catch (Exception e) { return new String(all, "windows-1252"); }
    } catch (Exception e) { return ""; }
  }

  /**
   * Walks the tree depth-first, since push and pop use the same end of the deque, and returns
   * {files:[...]} with one entry per video of at least 100 KiB.
   */
  JSONObject scan(String root) throws Exception {
    Uri tree = Uri.parse(root);
    ContentResolver cr = ctx.getContentResolver();
    JSONArray out = new JSONArray();
    SharedPreferences.Editor ed = prefs.edit();
    ArrayDeque<String> dirs = new ArrayDeque<>();
    dirs.push(DocumentsContract.getTreeDocumentId(tree));
    String[] cols = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_SIZE };
    // The 5000 limit is checked only between directories, so the last directory processed can push
    // the count past it.
    while (!dirs.isEmpty() && out.length() < 5000) {
      String dir = dirs.pop();
      Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
      List<String[]> videos = new ArrayList<>();
      List<String[]> subs = new ArrayList<>();
      try (Cursor c = cr.query(kids, cols, null, null, null)) {
        // A null cursor skips the directory without adding anything.
        if (c == null) continue;
        while (c.moveToNext()) {
          String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
          // A missing size counts as 0, so a video of unknown size falls below the 100 KiB minimum
          // and is dropped, while such a subtitle is kept.
          long sz = c.isNull(3) ? 0 : c.getLong(3);
          if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
            // les dossiers cachés ne sont pas parcourus
            if (name == null || !name.startsWith(".")) dirs.push(id);
          } else if (name != null && (name.toLowerCase(Locale.ROOT).endsWith(".srt")
              || name.toLowerCase(Locale.ROOT).endsWith(".vtt")) && sz < 600000) subs.add(new String[]{ id, name });
          else if (isVideo(name, mime) && sz >= 100 * 1024) videos.add(new String[]{ id, name, mime, String.valueOf(sz) });
        }
      }
      // Subtitles are collected per directory, so they only attach to videos in the same folder.
      for (String[] v : videos) {
        String did = v[0], name = v[1]; long sz = Long.parseLong(v[3]);
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, did);
        String key = keyOf(doc.toString());
        // Same "uri|size|mime" layout that serve splits on "|"; rescanning a document overwrites
        // its entry because the key depends only on the URI.
        ed.putString(key, doc.toString() + "|" + sz + "|" + mimeOf(name, v[2]));
        JSONObject o = new JSONObject();
        o.put("key", key); o.put("name", name); o.put("size", sz); o.put("mime", mimeOf(name, v[2]));
        // hash is null for files under 128 KiB or unreadable ones, and the field is then omitted.
        String h = hash(doc, sz); if (h != null) o.put("hash", h);
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        JSONArray ss = new JSONArray();
        // sous-titres du même dossier dont le nom commence par celui de la vidéo
        for (String[] s : subs) {
          String sn = s[1], sbase = sn.substring(0, sn.lastIndexOf('.'));
          if (!sbase.toLowerCase(Locale.ROOT).startsWith(base.toLowerCase(Locale.ROOT))) continue;
          // Example: video "Film.mkv" and subtitle "Film.en.srt" give base "Film", sbase "Film.en"
          // and, after trimming separators, tail "en", so lang is the last token "en".
          String tail = sbase.substring(base.length()).replaceAll("^[ ._\\-()\\[\\]]+|[ ._\\-()\\[\\]]+$", "");
          String[] tk = tail.split("[ ._\\-]");
          JSONObject so = new JSONObject();
          // An empty tail splits into one empty token, so a subtitle named exactly like the video
          // gets lang "".
          so.put("lang", tk.length > 0 ? tk[tk.length - 1] : "");
          so.put("label", tail); so.put("source", "local");
          // Each matching subtitle is read in full into the JSON, bounded by the 600000-byte
          // filter above.
          so.put("text", readText(DocumentsContract.buildDocumentUriUsingTree(tree, s[0])));
          ss.put(so);
        }
        if (ss.length() > 0) o.put("subs", ss);
        out.put(o);
      }
    }
    // All key entries are applied together after the walk; an exception earlier leaves the
    // preferences untouched.
    ed.apply();
    JSONObject res = new JSONObject(); res.put("files", out);
    return res;
  }

  // Copies locales : dans getExternalFilesDir, sinon dans le stockage interne de l'appli.
  File copiesDir() {
    // getExternalFilesDir returns null when shared storage is unavailable, hence the internal
    // fallback.
    File d = ctx.getExternalFilesDir("copies");
    if (d == null) d = new File(ctx.getFilesDir(), "copies");
    d.mkdirs(); return d;
  }
  // la clé sert de nom de fichier : seuls des caractères sûrs sont admis
  static boolean safe(String key) { return key != null && key.matches("[A-Za-z0-9_-]{1,64}"); }
  /**
   * Unknown or missing types default to .mp4, and video/3gpp lands there too.
   */
  static String ext(String mime) {
    return "video/webm".equals(mime) ? ".webm" : "video/x-matroska".equals(mime) ? ".mkv"
      : "video/quicktime".equals(mime) ? ".mov" : ".mp4";
  }

  /**
   * Returns null or a JSONObject, or throws with a message; commands that take a key check it with
   * safe() before building any path from it.
   */
  Object handle(String cmd, JSONObject a) throws Exception {
    // A missing key becomes null, which safe() rejects.
    String key = a == null ? null : a.optString("key", null);
    switch (cmd) {
      case "storeBegin": {
        if (!safe(key)) throw new Exception("Identifiant invalide");
        // Opening the stream truncates any earlier .part, so a restarted copy begins empty.
        new FileOutputStream(new File(copiesDir(), key + ".part")).close();
        return null; }
      case "storeChunk": {
        if (!safe(key)) throw new Exception("Identifiant invalide");
        // Each chunk is written at its own offset, so chunks need not arrive in order, but
        // storeBegin must come first to clear stale bytes.
        byte[] b = Base64.decode(a.getString("data"), Base64.DEFAULT);
        try (RandomAccessFile raf = new RandomAccessFile(new File(copiesDir(), key + ".part"), "rw")) {
          raf.seek(a.getLong("offset")); raf.write(b);
        }
        return null; }
      case "storeDone": {
        if (!safe(key)) throw new Exception("Identifiant invalide");
        long size = a.getLong("size"); String mime = a.optString("mime", "video/mp4");
        File part = new File(copiesDir(), key + ".part"), dst = new File(copiesDir(), key + ext(mime));
        // un .part tronqué ne doit pas devenir une copie
        if (part.length() != size) throw new Exception("Copie incomplète");
        // Any earlier copy with the same name is removed first, since renameTo does not reliably
        // replace an existing file.
        dst.delete(); if (!part.renameTo(dst)) throw new Exception("Rangement impossible");
        // Overwrites this key's entry, so serve now reads the local copy instead of the scanned
        // document.
        prefs.edit().putString(key, Uri.fromFile(dst).toString() + "|" + size + "|" + mime).apply();
        return null; }
      case "copies": {
        JSONArray ks = new JSONArray();
        File[] l = copiesDir().listFiles();
        if (l != null) for (File f : l) {
          // Partial downloads and extensionless files are not reported; the key is the name
          // without its last extension.
          String n = f.getName(); if (n.endsWith(".part") || !n.contains(".")) continue;
          ks.put(n.substring(0, n.lastIndexOf('.')));
        }
        JSONObject r = new JSONObject(); r.put("keys", ks); return r; }
      case "dropCopy": {
        if (!safe(key)) return null;
        File[] l = copiesDir().listFiles();
        // The key+"." prefix also removes a pending .part and copies under any extension.
        if (l != null) for (File f : l) if (f.getName().startsWith(key + ".")) f.delete();
        String p = prefs.getString(key, null);
        // Only an entry pointing at a local copy is forgotten; a scanned document's entry stays
        // servable.
        if (p != null && p.startsWith("file:")) prefs.edit().remove(key).apply();
        return null; }
      case "freeSpace": {
        JSONObject r = new JSONObject(); r.put("bytes", copiesDir().getUsableSpace()); return r; }
      case "scan": return scan(a.optString("path"));
      default: throw new Exception("Commande inconnue : " + cmd);
    }
  }

  // Lit un fichier du dossier, morceaux demandés compris (HTTP Range) : c'est ce qui permet à
  // <video> de se repositionner.
  WebResourceResponse serve(String key, Map<String, String> headers) {
    // Headers common to every response, errors included: any origin may read it and nothing is
    // cached.
    Map<String, String> rh = new HashMap<>();
    rh.put("Access-Control-Allow-Origin", "*"); rh.put("Cache-Control", "no-store");
    String v = prefs.getString(key, null);
    // Keys never scanned or stored get a 404 with no body.
    if (v == null) return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", rh, null);
    String[] p = v.split("\\|");
    Uri uri = Uri.parse(p[0]);
    long size = Long.parseLong(p[1]);
    // Entries without a third field default to video/mp4.
    String mime = p.length > 2 ? p[2] : "video/mp4";
    String range = null;
    // Header names are matched case-insensitively; if several match, the last one seen is used.
    for (Map.Entry<String, String> e : headers.entrySet()) if ("range".equalsIgnoreCase(e.getKey())) range = e.getValue();
    long start = 0, end = size - 1; boolean partial = false;
    if (range != null && range.startsWith("bytes=")) {
      // Only the first range of a list is honoured; split with -1 keeps an empty end, so
      // "bytes=100-" gives ["100", ""].
      String[] r = range.substring(6).split(",")[0].split("-", -1);
      try {
        // Examples with size 1000: "bytes=100-" gives 100-999, "bytes=100-5000" is capped to
        // 100-999, and the suffix "bytes=-300" gives 700-999.
        if (!r[0].isEmpty()) { start = Long.parseLong(r[0]); end = r.length > 1 && !r[1].isEmpty() ? Math.min(Long.parseLong(r[1]), end) : end; }
        else if (r.length > 1 && !r[1].isEmpty()) start = Math.max(0, size - Long.parseLong(r[1])); // suffixe
        // Reached only if parsing succeeded; a malformed number leaves a full 200 response.
        partial = true;
      } catch (NumberFormatException ignored) {}
    }
    // Also catches an empty file, where start 0 equals size 0, even without a Range header.
    if (start >= size) {
      rh.put("Content-Range", "bytes */" + size);
      return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", rh, null);
    }
    try {
      rh.put("Content-Length", String.valueOf(end - start + 1));
      rh.put("Accept-Ranges", "bytes");
      rh.put("Access-Control-Expose-Headers", "Content-Range, Content-Length");
      if (partial) rh.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
      // d'abord un fd, lu par positions ; à défaut un flux borné
      try {
        // Preferred because RangeStream reads by position and closes this descriptor itself.
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r");
        if (pfd != null) return new WebResourceResponse(mime, null,
          partial ? 206 : 200, partial ? "Partial Content" : "OK", rh, new RangeStream(pfd, start, end + 1));
      } catch (Exception x) { Log.w("Trame", "ouverture directe impossible : " + x); }
      InputStream in = ctx.getContentResolver().openInputStream(uri);
      if (in == null) throw new IOException("illisible");
      final long endExcl = end + 1;
      // Counts bytes read and skipped together against end+1, so the wrapper never goes past byte
      // end of the underlying stream.
      InputStream bounded = new FilterInputStream(in) {
        long left = endExcl;
        @Override public long skip(long n) throws IOException { long s = super.skip(Math.min(n, left)); if (s > 0) left -= s; return s; }
        @Override public int read() throws IOException { if (left <= 0) return -1; int b = super.read(); if (b >= 0) left--; return b; }
        @Override public int read(byte[] b, int o, int l) throws IOException { if (left <= 0) return -1; int r = super.read(b, o, (int) Math.min(l, left)); if (r > 0) left -= r; return r; }
      };
      // le corps part de `start`, comme Content-Range l'annonce
      long s = start, k;
      while (s > 0 && (k = bounded.skip(s)) > 0) s -= k;
      return new WebResourceResponse(mime, null, partial ? 206 : 200, partial ? "Partial Content" : "OK", rh, bounded);
    } catch (Exception e) {
      Log.w("Trame", "lecture locale impossible (" + start + ") : " + e);
      // Any failure to open the fallback stream ends as a 404, with the headers above already set.
      return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", rh, null);
    }
  }

}
