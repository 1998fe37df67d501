package app.bridge;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundStarter {
  private ForegroundStarter() {}

  /** Ab API 29 mit dem Dienstyp fuer MediaProjection in den Vordergrund. */
  public static void start(Service service, Notification notification) {
    service.startForeground(16964, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
  }
}
