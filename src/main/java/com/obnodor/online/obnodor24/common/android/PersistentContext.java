package com.obnodor.online.obnodor24.common.android;

import android.content.Context;

public class PersistentContext {
  ICallback callback;

  public void set(ICallback callback){
    this.callback = callback;
  }

  /**
   * Asks the callback on every call. set() must be called first, or this throws
   * NullPointerException.
   */
  public Context get(){
    return callback.onGet();
  }

  public interface ICallback{
    Context onGet();
  }
}
