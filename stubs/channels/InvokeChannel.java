// Stand-in for a named channel between the app and the UI engine. The app sets the handler for
// calls from the UI and sends with invoke(); the UI side (the example or a test) calls in with
// call() and listens with setListener(). Nothing passes once the engine is released.
package channels;

import app.bridge.VideoSession;
import results.MethodResult;

public class InvokeChannel {
  /** Receives a call: from the UI on the app's side, from the app on the UI's side. */
  public interface Handler {
    void onCall(String method, Object args, MethodResult result);
  }

  public final VideoSession engine;
  public final String name;
  private Handler handler;
  private Handler listener;

  public InvokeChannel(VideoSession engine, String name) {
    this.engine = engine;
    this.name = name;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /** Sends a call from the app to the UI. */
  public void invoke(String method, Object args, MethodResult result) {
    if (!engine.released && listener != null) listener.onCall(method, args, result);
  }

  /** UI side: listens for the app's calls. */
  public void setListener(Handler listener) {
    this.listener = listener;
  }

  /** UI side: calls the app. */
  public void call(String method, Object args, MethodResult result) {
    if (!engine.released && handler != null) handler.onCall(method, args, result);
  }
}
