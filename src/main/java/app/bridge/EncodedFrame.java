/*
 * Immutable result of one TileEncoder.encode call: data holds the concatenated tile headers and
 * JPEGs, tileCount says how many tiles it holds, and keyframe marks that every tile was included.
 */
package app.bridge;

/** Ein codiertes Bild: Kacheln mit Kopf, Groesse und Zeiten in Mikrosekunden. */
public final class EncodedFrame {
  public final int width, height, tileCount;
  public final boolean keyframe;
  public final byte[] data;
  public final long diffUs, jpegUs;

  public EncodedFrame(
      int width, int height, int tileCount, boolean keyframe, byte[] data, long diffUs, long jpegUs) {
    this.width = width;
    this.height = height;
    this.tileCount = tileCount;
    this.keyframe = keyframe;
    this.data = data;
    this.diffUs = diffUs;
    this.jpegUs = jpegUs;
  }
}
