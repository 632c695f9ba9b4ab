/*
 * Extends Android's IInterface without adding any methods of its own.
 */
package com.ixrazo.fancywidgets.remote;

import android.os.IInterface;

public interface IRemoteService extends IInterface
{
}
