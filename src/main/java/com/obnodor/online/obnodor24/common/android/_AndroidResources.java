package com.obnodor.online.obnodor24.common.android;

import android.content.Context;

class _AndroidResources extends AndroidResources {
  final Context ctx;

  _AndroidResources(Context ctx) {
    this.ctx = ctx;
  }

  /**
   * An unknown id throws Resources.NotFoundException, exactly as getResources() does.
   */
  @Override
  public String getString(int id) {
    return ctx.getResources().getString(id);
  }

  @Override
  public boolean getBoolean(int id) {
    return ctx.getResources().getBoolean(id);
  }
}
