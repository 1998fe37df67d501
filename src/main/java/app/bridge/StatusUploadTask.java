package app.bridge;

import collections.MapUtils;

import com.example.browserdesk_client.BildschirmTeilenDienst;

import model.Param;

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
    session.onReceiveValue(
        MapUtils.mapOf(
            new Param[] {
              new Param("t", "bild"),
              new Param("n", Integer.valueOf(n)),
              new Param("b", Integer.valueOf(frame.width)),
              new Param("h", Integer.valueOf(frame.height)),
              new Param("voll", Boolean.valueOf(frame.keyframe)),
              new Param("daten", frame.data),
              new Param("zeit", Long.valueOf(started))
            }));
  }
}
