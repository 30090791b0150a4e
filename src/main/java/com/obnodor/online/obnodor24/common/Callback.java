package com.obnodor.online.obnodor24.common;

/**
 * Single-method callback for one value of type T, so a lambda can implement it.
 */
public interface Callback<T> {
  void run(T element);
}
