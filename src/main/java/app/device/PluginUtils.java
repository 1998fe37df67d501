/*
 * Asks the running BdTastatur, if there is one, to switch back to the previous input method; with
 * no instance, nothing happens.
 */
package app.device;

import android.content.Context;

import com.example.browserdesk_client.BdTastatur;

public final class PluginUtils {
  private PluginUtils() {}

  /** Schaltet von der eigenen Tastatur auf die vorherige Eingabemethode zurueck. */
  public static void restoreInputMethod(Context context) {
    BdTastatur tastatur = BdTastatur.instance;
    if (tastatur != null) tastatur.switchToPreviousInputMethod();
  }
}
