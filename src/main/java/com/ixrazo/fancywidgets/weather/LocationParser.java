package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//解析地区搜索结果的XML
public final class LocationParser extends DefaultHandler {
    public LocationList result = null;

    @Override
    public final void characters(char[] paramArrayOfChar, int paramInt1, int paramInt2)
    {
    }

    @Override
    public final void endDocument() throws SAXException
    {
    }

    @Override
    public final void endElement(String paramString1, String paramString2, String paramString3) throws SAXException
    {
    }

    @Override
    public final void startDocument() throws SAXException
    {
        this.result = new LocationList();
    }

    @Override
    public final void startElement(String paramString1, String paramString2, String paramString3, Attributes paramAttributes) throws SAXException
    {
        if (paramString2.equals("location"))
        {
            String cityName = paramAttributes.getValue("city");
            String adminArea = paramAttributes.getValue("adminArea");
            String countryCode = paramAttributes.getValue("countryCode");
            String locationCode = paramAttributes.getValue("location");

            StringBuilder localStringBuilder = new StringBuilder(cityName);
            //行政区域（用于区域识别）
            if ((!TextUtils.isEmpty(adminArea)) && (!adminArea.equalsIgnoreCase(cityName)))
                localStringBuilder.append(", ").append(adminArea);
            if (!TextUtils.isEmpty(countryCode))
                localStringBuilder.append(", ").append(countryCode);
            this.result.addLocation(localStringBuilder.toString(), locationCode);
        }
    }
}
