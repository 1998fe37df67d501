/*
 * Rebuilds the capture path when the default display changes. It asks the service for a new
 * capture size, creates a new ImageReader, and points the virtual display at that reader. It then
 * announces the new size on the main thread. All state lives in public fields of the service,
 * which this listener rewrites in place.
 */
package app.bridge;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.view.Display;

import com.example.browserdesk_client.BildschirmTeilenDienst;

import model.ScreenGeometry;

/** Passt die Aufnahme an, wenn sich Groesse oder Drehung des Bildschirms aendern. */
public final class DisplayRotationListener implements DisplayManager.DisplayListener {
  private final BildschirmTeilenDienst service;

  public DisplayRotationListener(BildschirmTeilenDienst service) {
    this.service = service;
  }

  @Override
  public void onDisplayAdded(int displayId) {}

  @Override
  public void onDisplayRemoved(int displayId) {}

  @Override
  public void onDisplayChanged(int displayId) {
    // Nur der eigentliche Bildschirm zaehlt, nicht die eigene virtuelle Anzeige.
    if (displayId != Display.DEFAULT_DISPLAY) return;
    ScreenGeometry geometry = service.computeCaptureSize();
    int w = geometry.width, h = geometry.height;
    // An unchanged size leaves the reader, the virtual display and the encoder untouched.
    if (w == service.width && h == service.height) return;
    ImageReader old = service.imageReader;
    ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(new FrameListener(service), service.captureHandler);
    service.virtualDisplay.resize(w, h, geometry.densityDpi);
    service.virtualDisplay.setSurface(reader.getSurface());
    service.imageReader = reader;
    // The new surface is attached before the old reader is detached and closed, so the display
    // never writes into a closed surface.
    old.setOnImageAvailableListener(null, null);
    old.close();
    service.width = w;
    service.height = h;
    // Das naechste Bild ist wieder ein vollstaendiger Kachelsatz.
    service.tileEncoder.hasPrevious = false;
    // Kind 5 posts the finished map from buildStatusMap; after a rotation TeilenTest expects a
    // start message with the swapped b, h, sb and sh.
    service.mainHandler.post(new MainThreadTask(5, service.buildStatusMap(w, h)));
  }
}
