// Stand-in for the UI engine's host activity (the engine is a host program that can't be had
// here): it creates the engine, hands it to the subclass and applies the preferred orientation.
package embedding;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import app.bridge.VideoSession;

public abstract class BridgeActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(
        preferredOrientation() == Configuration.ORIENTATION_LANDSCAPE
            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    configureEngine(new VideoSession());
  }

  /** Receives the engine that runs the UI. */
  public abstract void configureEngine(VideoSession engine);

  /** 1 for portrait, 2 for landscape, as in Configuration. */
  public abstract int preferredOrientation();

  public int defaultOrientation() {
    return getResources().getConfiguration().orientation;
  }
}
