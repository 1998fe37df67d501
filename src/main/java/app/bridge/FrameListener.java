/*
 * Forwards each image-available callback to the service's onImageAvailable without passing the
 * reader along; it runs on whatever handler the reader was registered with.
 */
package app.bridge;

import android.media.ImageReader;

import com.example.browserdesk_client.BildschirmTeilenDienst;

public final class FrameListener implements ImageReader.OnImageAvailableListener {
  private final BildschirmTeilenDienst service;

  public FrameListener(BildschirmTeilenDienst service) {
    this.service = service;
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    service.onImageAvailable();
  }
}
