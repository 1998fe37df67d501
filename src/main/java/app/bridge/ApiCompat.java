/*
 * Reads the Intent stored under the extra key "daten" through the class-checked getParcelableExtra
 * overload.
 */
package app.bridge;

import android.content.Intent;

public final class ApiCompat {
  private ApiCompat() {}

  /** Liest die Freigabedaten ab API 33 typsicher. */
  public static Intent readDataExtra(Intent intent) {
    return intent.getParcelableExtra("daten", Intent.class);
  }
}
