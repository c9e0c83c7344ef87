/*
 * Delivers bytes start to endExcl-1 of an open file descriptor as an InputStream, using positioned
 * channel reads that never move the channel's own position. pos is the absolute file offset of the
 * next read; the first read or skip sets it to start, and close releases
 * both the channel and the descriptor.
 */
package tv.bel.app;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

// Flux d'une plage d'un fichier, lue par lectures positionnées sur un seul fd.
class RangeStream extends InputStream {
  final ParcelFileDescriptor pfd;
  final FileChannel ch;
  final long start, endExcl;
  long pos = 0;
  /**
   * Set once the first read or skip has reset pos to start.
   */
  boolean began = false;
  RangeStream(ParcelFileDescriptor pfd, long start, long endExcl) {
    this.pfd = pfd; this.ch = new FileInputStream(pfd.getFileDescriptor()).getChannel();
    this.start = start; this.endExcl = endExcl;
  }
  static void log(String m) { Log.i("Trame", m); }
  // Le premier read ou skip part de `start` : un skip compte depuis le début de la plage.
  void begin() { if (began) return; began = true; pos = start; }
  @Override public long skip(long n) {
    if (n <= 0) return 0;
    begin();
    long s = Math.min(n, endExcl - pos); pos += s >= 0 ? s : 0;
    return s >= 0 ? s : 0;
  }
  /**
   * Bytes left in the range, clamped to int and never negative.
   */
  @Override public int available() { return (int) Math.max(0, Math.min(Integer.MAX_VALUE, endExcl - pos)); }
  @Override public int read() throws IOException { byte[] b = new byte[1]; int r = read(b, 0, 1); return r <= 0 ? -1 : b[0] & 0xff; }
  @Override public int read(byte[] b, int off, int len) throws IOException {
    begin();
    if (pos >= endExcl) return -1;
    // Caps the request at the range end, so no byte past endExcl-1 is returned.
    len = (int) Math.min(len, endExcl - pos);
    try {
      len = ch.read(ByteBuffer.wrap(b, off, len), pos);
    } catch (IOException e) {
      // on note l'échec avant de le relancer
      log("lecture impossible à " + pos + " : " + e);
      throw e;
    }
    // ch.read returns -1 at end of file, and pos advances only by a positive count.
    if (len > 0) pos += len;
    return len;
  }
  /**
   * finally closes the descriptor even when closing the channel throws.
   */
  @Override public void close() throws IOException { try { ch.close(); } finally { pfd.close(); } }
}
