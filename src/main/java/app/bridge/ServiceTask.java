/*
 * Runnable for deferred service work. Kind 1 clears frameScheduled before retrying
 * onImageAvailable. Any other kind, including 2, calls updateNotification.
 */
package app.bridge;

import com.example.browserdesk_client.BildschirmTeilenDienst;

/** 1: verschobenes Bild erneut versuchen, 2: Benachrichtigung pruefen. */
public final class ServiceTask implements Runnable {
  private final BildschirmTeilenDienst service;
  private final int kind;

  public ServiceTask(BildschirmTeilenDienst service, int kind) {
    this.service = service;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 1) {
      service.frameScheduled = false;
      service.onImageAvailable();
    } else {
      service.updateNotification();
    }
  }
}
