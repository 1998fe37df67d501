// Stand-in for the UI engine's handle: release() ends the engine and so its channels.
package app.bridge;

public class VideoSession {
  public boolean released;

  public void release() {
    released = true;
  }
}
