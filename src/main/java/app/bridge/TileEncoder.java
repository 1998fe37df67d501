/*
 * Keeps the previously encoded frame as a Bitmap and compares each new frame with it pixel by
 * pixel to find which 256x256 tiles changed. encode first copies the RGBA plane, then chooses
 * between a keyframe and a delta, then writes each changed tile into output, and finally makes the
 * new frame the reference. Clearing hasPrevious from outside forces the next frame to be a
 * keyframe. Both output streams are reused, so calls must not overlap.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;

/**
 * Codiert Bilder in 256-Pixel-JPEG-Kacheln; nur Kacheln, die sich gegenueber dem Vergleichsbild
 * geaendert haben, oder alle, wenn es keines gibt.
 */
public final class TileEncoder {
  public Bitmap bitmap;
  public boolean hasPrevious;
  public int width, height;
  /**
   * Clamped to 30..90 at encode time, so 10 becomes 30 and 95 becomes 90.
   */
  public int quality = 70;
  public final ByteArrayOutputStream output = new ByteArrayOutputStream();
  public final ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();

  /** Null, wenn das Bild nicht 4 Bytes je Pixel hat. */
  public EncodedFrame encode(Image image) {
    Image.Plane plane = image.getPlanes()[0];
    if (plane.getPixelStride() != 4) return null;
    int w = image.getWidth(), h = image.getHeight();
    long startNs = System.nanoTime();
    // Zeilen ohne den Rand der Zeilenlaenge kopieren.
    ByteBuffer buffer = plane.getBuffer();
    ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
    byte[] row = new byte[w * 4];
    for (int y = 0; y < h; y++) {
      // Row y starts at y times the row stride; with stride 1736 and width 432, the 8 padding
      // bytes at the end of every row are skipped.
      buffer.position(y * plane.getRowStride());
      buffer.get(row);
      pixels.put(row);
    }
    pixels.rewind();
    Bitmap current = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    current.copyPixelsFromBuffer(pixels);

    // Without a reference, or after a size change, the pixel arrays cannot be compared index by
    // index, so every tile is sent.
    boolean keyframe = !hasPrevious || bitmap == null || w != width || h != height;
    int[] now = new int[w * h];
    int[] before = keyframe ? null : new int[w * h];
    current.getPixels(now, 0, w, 0, 0, w, h);
    if (!keyframe) bitmap.getPixels(before, 0, w, 0, 0, w, h);
    // Ceiling division: width 432 gives 2 columns, height 960 gives 4 rows, and tiles on the right
    // and bottom edges may be smaller.
    int columns = (w + 255) / 256;
    int rows = (h + 255) / 256;
    boolean[] changed = new boolean[columns * rows];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int t = y / 256 * columns + x / 256;
        if (!changed[t]) changed[t] = keyframe || now[y * w + x] != before[y * w + x];
      }
    }
    long diffUs = (System.nanoTime() - startNs) / 1000;

    long jpegNs = System.nanoTime();
    width = w;
    height = h;
    output.reset();
    int tiles = 0;
    int q = RangesKt.coerceIn(quality, 30, 90);
    for (int i = 0; i < changed.length; i++) {
      if (changed[i]) {
        writeTile(current, i % columns, i / columns, q);
        tiles++;
      }
    }
    // The old reference is recycled only after all tiles are written, and the current frame
    // becomes the reference for the next call.
    if (bitmap != null) bitmap.recycle();
    bitmap = current;
    hasPrevious = true;
    return new EncodedFrame(
        w, h, tiles, keyframe, output.toByteArray(), diffUs, (System.nanoTime() - jpegNs) / 1000);
  }

  // Kachelkopf: Spalte und Zeile (je 16 Bit), Laenge (32 Bit), little-endian, dann das JPEG.
  private void writeTile(Bitmap source, int col, int row, int q) {
    int x = col * 256, y = row * 256;
    // Edge tiles are clipped: in a 432-wide frame, column 1 starts at x 256 and is 176 pixels
    // wide.
    Bitmap tile =
        Bitmap.createBitmap(
            source, x, y, Math.min(width, x + 256) - x, Math.min(height, y + 256) - y);
    jpegBuffer.reset();
    tile.compress(Bitmap.CompressFormat.JPEG, q, jpegBuffer);
    // createBitmap can return the source itself when the tile covers all of it, and the source
    // must stay alive as the next reference.
    if (tile != source) tile.recycle();
    int size = jpegBuffer.size();
    // Example: column 1, row 2 and 1000 JPEG bytes give the header 01 00 02 00 E8 03 00 00.
    byte[] header = {
      (byte) col, (byte) (col >>> 8), (byte) row, (byte) (row >>> 8),
      (byte) size, (byte) (size >>> 8), (byte) (size >>> 16), (byte) (size >>> 24)
    };
    output.write(header, 0, 8);
    try {
      jpegBuffer.writeTo(output);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
