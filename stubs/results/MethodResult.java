// Stand-in for the UI engine's answer to a call: it keeps the answer for the caller.
package results;

public class MethodResult {
  public Object value;
  public String errorCode;

  public void success(Object result) {
    value = result;
  }

  public void error(String code, String message, Object details) {
    errorCode = code;
    value = message;
  }
}
