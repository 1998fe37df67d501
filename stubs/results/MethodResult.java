// Stand-in for the UI engine's answer to a call: it keeps the answer for the caller.
package results;

public class MethodResult {
  public boolean answered;
  public Object value;
  public String errorCode;

  public void success(Object result) {
    answered = true;
    value = result;
  }

  public void error(String code, String message, Object details) {
    answered = true;
    errorCode = code;
    value = message;
  }
}
