/*
 * Reads a sync setting through reflection on a hidden platform class. initialize builds a query
 * object and looks up its getter, and isSyncEnabled invokes that getter on each call, so
 * initialize must succeed first.
 */
package com.ixrazo.fancywidgets.autosync;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;

public class AutoSyncSdk3
  implements AutoSyncProvider
{
  private Method listenForNetworkTicklesMethod;
  private Object queryMap;

  @Override
  public final void initialize(Context context)
    throws NoSuchMethodException
  {
    try
    {
      this.queryMap = Class.forName("android.provider.Sync$Settings$QueryMap").getConstructor(new Class[] { ContentResolver.class, Boolean.TYPE, Handler.class }).newInstance(new Object[] { context.getContentResolver(), Boolean.valueOf(true), null });
      this.listenForNetworkTicklesMethod = this.queryMap.getClass().getMethod("getListenForNetworkTickles", new Class[0]);
    }
    catch (Exception e)
    {
      // Any reflection failure, such as the class being absent, becomes a NoSuchMethodException
      // with no message.
      throw new NoSuchMethodException();
    }
  }

  @Override
  public final boolean isSyncEnabled()
  {
    // Stays false if the call throws, including a null method when initialize never succeeded.
    boolean bool = false;
    try
    {
      bool = ((Boolean)this.listenForNetworkTicklesMethod.invoke(this.queryMap, new Object[0])).booleanValue();
    }
    catch (Exception e)
    {
    }
    return bool;
  }
}
