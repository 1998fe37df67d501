/*
 * Runs on the main thread after a frame is encoded and turns it into a "bild" message for the
 * static session. The message carries the sequence number n, the size, the keyframe flag, the tile
 * bytes and the start time. The pending counter is released before the session check, so a frame
 * dropped for lack of a receiver still frees its place in the queue.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.example.browserdesk_client.BildschirmTeilenDienst;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Gibt ein codiertes Bild auf dem Main-Thread an den Empfaenger weiter. */
public final class StatusUploadTask implements Runnable {
  private final int n;
  private final EncodedFrame frame;
  private final long started;
  private final BildschirmTeilenDienst service;

  public StatusUploadTask(int n, EncodedFrame frame, long started, BildschirmTeilenDienst service) {
    this.n = n;
    this.frame = frame;
    this.started = started;
    this.service = service;
  }

  @Override
  public void run() {
    // Platz in der Warteschlange freigeben.
    service.pendingCount.decrementAndGet();
    ValueCallback session = BildschirmTeilenDienst.session;
    if (session == null) return;
    // TeilenTest reads voll and daten from this map to check which tiles arrived.
    session.onReceiveValue(
        MapsKt.mapOf(
            new Pair[] {
              new Pair("t", "bild"),
              new Pair("n", n),
              new Pair("b", frame.width),
              new Pair("h", frame.height),
              new Pair("voll", frame.keyframe),
              new Pair("daten", frame.data),
              new Pair("zeit", started)
            }));
  }
}
