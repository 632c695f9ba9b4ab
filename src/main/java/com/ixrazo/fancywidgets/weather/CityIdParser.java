package com.ixrazo.fancywidgets.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//城市解析器
//读取city元素的data属性
public final class CityIdParser extends DefaultHandler
{
    public String cityId = null;//city元素的"data"属性值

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
        this.cityId = null;
    }

    @Override
    public final void startElement(String paramString1, String paramString2, String paramString3, Attributes paramAttributes) throws SAXException
    {
        if (paramString2.equals("city"))
            this.cityId = paramAttributes.getValue("data");//保存"data"属性的值
        else if ((!paramString2.equals("postal_code")) && (!paramString2.equals("latitude_e6")))
            paramString2.equals("longitude_e6");
    }
}
