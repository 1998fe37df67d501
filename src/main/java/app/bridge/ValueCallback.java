package app.bridge;

public interface ValueCallback {
  void onReceiveValue(Object value);
}
