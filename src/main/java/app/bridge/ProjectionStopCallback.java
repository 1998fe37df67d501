/*
 * Reacts to Android ending the media projection: it records a stop reason on the service before
 * calling stopSelf, and TeilenTest expects exactly this reason in the later stop message.
 */
package app.bridge;

import android.media.projection.MediaProjection;

import com.example.browserdesk_client.BildschirmTeilenDienst;

/** Android hat die Projektion beendet: Dienst mit Grund stoppen. */
public final class ProjectionStopCallback extends MediaProjection.Callback {
  private final BildschirmTeilenDienst service;

  public ProjectionStopCallback(BildschirmTeilenDienst service) {
    this.service = service;
  }

  @Override
  public void onStop() {
    service.stopReason = "Projektion von Android beendet";
    service.stopSelf();
  }
}
