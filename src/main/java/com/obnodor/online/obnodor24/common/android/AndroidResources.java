package com.obnodor.online.obnodor24.common.android;

import android.content.Context;

public abstract class AndroidResources {
  public abstract String getString(int id);
  public abstract boolean getBoolean(int id);

  /**
   * The static helpers build a new wrapper on each call. Use of() to keep one wrapper for repeated
   * lookups.
   */
  public static _AndroidResources of(Context ctx){
    return new _AndroidResources(ctx);
  }

  public static String getString(Context ctx, int id){
    return new _AndroidResources(ctx).getString(id);
  }

  public static boolean getBoolean(Context ctx, int id){
    return new _AndroidResources(ctx).getBoolean(id);
  }
}
