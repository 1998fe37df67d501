/*
 * Promotes a service to the foreground under BildschirmTeilenDienst.NOTIFY_ID, declaring the
 * media-projection foreground service type through the three-argument startForeground overload.
 */
package app.bridge;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.example.browserdesk_client.BildschirmTeilenDienst;

public final class ForegroundStarter {
  private ForegroundStarter() {}

  /** Ab API 29 mit dem Dienstyp fuer MediaProjection in den Vordergrund. */
  public static void start(Service service, Notification notification) {
    service.startForeground(
        BildschirmTeilenDienst.NOTIFY_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
  }
}
