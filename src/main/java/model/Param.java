package model;

public final class Param {
  public final String key;
  public final Object value;

  public Param(String key, Object value) {
    this.key = key;
    this.value = value;
  }
}
