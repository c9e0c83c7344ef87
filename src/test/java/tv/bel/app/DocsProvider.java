/*
 * Test-only stand-in for the device's DocumentsProvider: document ids are absolute paths of a
 * temporary folder; it answers the child-documents query and openFile, nothing else.
 */
package tv.bel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Each document id is an absolute file path: query lists the children of the folder it names,
 * openFile opens the named file, and the other operations return null or 0.
 */
public class DocsProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
    // Rows are filled by position as id, name, MIME type and size, so the requested projection
    // must list those columns in that order.
    MatrixCursor c = new MatrixCursor(cols);
    // listFiles also returns hidden entries, so .cache is listed here; scanDuDossier expects the
    // scan to skip it.
    for (File f : new File(DocumentsContract.getDocumentId(uri)).listFiles())
      c.addRow(new Object[] { f.getPath(), f.getName(),
        f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream", f.length() });
    return c;
  }
  /**
   * mode is ignored, and every file opens read-only.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
    return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues v) { return null; }
  @Override public int delete(Uri uri, String s, String[] a) { return 0; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
