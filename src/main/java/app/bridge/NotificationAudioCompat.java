/*
 * Holds a single static NotificationChannel for the sharing notification, along with thin wrappers
 * around API 26 calls. prepareChannel must run before createNotificationChannel, which otherwise
 * returns null. Builders made here post to the same channel id.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Benachrichtigungskanal ohne Ton und Dienststart ab API 26. */
public final class NotificationAudioCompat {
  private static final String CHANNEL_ID = "bd_teilen";
  private static NotificationChannel channel;

  private NotificationAudioCompat() {}

  public static void startForeground(Context context, Intent service) {
    context.startForegroundService(service);
  }

  public static void prepareChannel() {
    channel =
        new NotificationChannel(CHANNEL_ID, "Bildschirm teilen", NotificationManager.IMPORTANCE_LOW);
    // Passing null removes the default sound, so updates of this low-importance notification stay
    // silent.
    channel.setSound(null, null);
  }

  public static NotificationChannel createNotificationChannel() {
    return channel;
  }

  public static void setChannelDescription(NotificationChannel channel) {
    channel.setDescription("Zeigt an, solange der Bildschirm geteilt wird.");
  }

  public static Notification.Builder createNotificationBuilder(Context context) {
    return new Notification.Builder(context, CHANNEL_ID);
  }
}
