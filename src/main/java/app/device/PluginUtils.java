package app.device;

import android.content.Context;

import com.example.browserdesk_client.BdTastatur;

public final class PluginUtils {
  private PluginUtils() {}

  public static int coerceInRange(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  public static int roundToInt(double value) {
    return (int) Math.round(value);
  }

  /** Schaltet von der eigenen Tastatur auf die vorherige Eingabemethode zurueck. */
  public static void restoreInputMethod(Context context) {
    BdTastatur tastatur = BdTastatur.instance;
    if (tastatur != null) tastatur.switchToPreviousInputMethod();
  }
}
