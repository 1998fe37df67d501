package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import model.Param;

public final class MapUtils {
  private MapUtils() {}

  /** Map in der Reihenfolge der Parameter. */
  public static Map mapOf(Param[] params) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Param p : params) map.put(p.key, p.value);
    return map;
  }
}
