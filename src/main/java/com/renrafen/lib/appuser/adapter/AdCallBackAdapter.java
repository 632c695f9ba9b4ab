/*
 * An empty implementation of the ad callback interface, for subclasses to extend.
 */
package com.renrafen.lib.appuser.adapter;

import com.renrafen.lib.appuser.AppUseInfo;

public class AdCallBackAdapter implements AppUseInfo.AdCallBack {
}
