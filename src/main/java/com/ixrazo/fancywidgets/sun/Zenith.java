/*
 * Zenith angles in degrees for each twilight kind and for official sunrise and sunset; SunTimes
 * hands OFFICIAL to its calculator.
 */
package com.ixrazo.fancywidgets.sun;

import java.math.BigDecimal;

//主要用于日出、日落时刻的计算
public enum Zenith {
    ASTRONOMICAL(BigDecimal.valueOf(108L)),//天文曙暮光
    NAUTICAL(BigDecimal.valueOf(102L)),//航海曙暮光
    CIVIL(BigDecimal.valueOf(96L)),//民用曙暮光
    OFFICIAL(BigDecimal.valueOf(90.8333));//官方（日出、日落）

    final BigDecimal zenith;

    Zenith(BigDecimal zenith)
    {
        this.zenith = zenith;
    }
}
