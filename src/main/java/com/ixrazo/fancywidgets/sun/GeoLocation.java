/*
 * Stores latitude and longitude as BigDecimal; new BigDecimal(double) keeps each double's exact
 * binary value, not its short decimal text.
 */
package com.ixrazo.fancywidgets.sun;

import java.math.BigDecimal;

//用于存储描述地理位置的一个“排序对”（纬度、经度）。
public final class GeoLocation {
    //经纬度
    BigDecimal latitude;//纬度
    BigDecimal longitude;//经度

    public GeoLocation(double latitude, double longitude) {
        this.latitude = new BigDecimal(latitude);
        this.longitude = new BigDecimal(longitude);
    }
}
