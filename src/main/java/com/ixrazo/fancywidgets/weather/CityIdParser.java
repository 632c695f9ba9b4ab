/*
 * SAX handler that keeps the data attribute of the last city element seen and resets it to null at
 * each document start. It ignores text, end tags and all other elements, so cityId stays null when
 * no city element appears.
 */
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
    public final void characters(char[] ch, int start, int length)
    {
    }

    @Override
    public final void endDocument() throws SAXException
    {
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException
    {
    }

    @Override
    public final void startDocument() throws SAXException
    {
        this.cityId = null;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // With several city elements, each one overwrites cityId, so the last one wins.
        if (localName.equals("city"))
            this.cityId = attributes.getValue("data");//保存"data"属性的值
        else if ((!localName.equals("postal_code")) && (!localName.equals("latitude_e6")))
            localName.equals("longitude_e6");
    }
}
