/*
 * SAX handler that turns a weather XML response into a WeatherForecast, plus location, time-zone
 * and warning fields that the caller reads after parsing. startElement records the tag, clears the
 * text buffer and opens sections such as current conditions, a new forecast day or warning areas.
 * characters appends text, and endElement stores the trimmed text by tag and section flags, then
 * clears the tag. startDocument must run first, because every other callback writes into the
 * forecast it creates.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class AccuWeatherHandler extends DefaultHandler {
    //定义SAX处理器，每个处理器都实现了EntityResolver,DTDHander, ContentHandler和ErrorHandler接口
    private String countryCode;
    /**
     * Each day element appends a day with addDay, and the day tags that follow write to
     * getLastDay().
     */
    WeatherForecast weather = null;

    //存储字段：经纬度、时区、天气警报等
    public float latitude = Float.NaN;//纬度，未知时为NaN
    public float longitude = Float.NaN;//经度，未知时为NaN
    public String timeZone = null;
    public String timeZoneAbbreviation = null;
    public String gmtOffset = null;
    public boolean watchWarningActive = false;
    public String warningType = null;
    public String warningUrl = null;
    //当前XML的标签，endElement结束时清空
    private String currentTag = "";
    //当前元素的文本内容
    private String text = "";

    /**
     * Set from obsdate and joined with each sunrise or sunset time in parseDate, so obsdate must
     * come before those tags to supply their date.
     */
    private String observationDate = "";

    private String city;//城市名
    private String adminArea;//行政地区名

    //一些情况标签，以便知道是否为某一天、天气警告等
    private boolean inCurrentConditions = false;
    private boolean inDay = false;//一天的天气记录
    private boolean inWatchWarnAreas = false;
    /**
     * False from a day's start until its daytime child closes; day fields guarded by !inDaytime
     * are kept only before that point.
     */
    private boolean inDaytime = false;

    @Override
    public final void characters(char[] ch, int start, int length)
    {//保存元素的文本内容
        String strValue = new String(ch, start, length);//原样保存文本块，空白字符在元素结束时修剪
        // SAX may split one text node over several calls, so chunks are appended until the next
        // startElement clears the buffer.
        this.text += strValue;
    }

    @Override
    public final void endDocument() throws SAXException
    {//解析XML文档结束

    }

    @Override
    public final void endElement(String uri, String localName, String name) throws SAXException
    {//根据当前标签保存解析出的内容
        String text = this.text.trim();//修剪字符串左、右空白字符
        // currentTag survives only if no child element ended since this element started, so
        // elements that have children match no branch here.
        if(this.currentTag.equals("city"))
        {
            city = text;
        } else if(this.currentTag.equals("adminArea"))
        {
            adminArea = text;
        }
        else if(this.currentTag.equals("lat"))
        {//存储地址纬度
            latitude = parseFloatOrNaN(text);
        }
        else if(this.currentTag.equals("lon"))
        {//存储地址经度
            longitude = parseFloatOrNaN(text);
        } else if(this.currentTag.equals("timeZone"))
        {//存储时区全称
            timeZone = text;
        }
        else if(this.currentTag.equals("timeZoneAbbreviation"))
        {//存储时区缩写
            timeZoneAbbreviation = text;
        } else if(this.currentTag.equals("currentGmtOffset"))
        {//currentGmtOffset标签处理（存储时区偏移值）
            gmtOffset = WeatherUtils.toGmtZoneId(parseFloatOrNaN(text));
        }
        else if(this.currentTag.equals("warningtype"))
        {
            warningType = text;
        } else if(this.currentTag.equals("url"))
        {//天气警报的URL、当前天气的URL(locationUrl)、一天天气的URL(url)
            // The first url after a watchwarnareas start becomes warningUrl and clears that flag,
            // so later url tags go to the current-conditions or day cases.
            if(this.inWatchWarnAreas)
            {
                this.inWatchWarnAreas = false;
                warningUrl = text;
            } else if(this.inCurrentConditions)
            {
                weather.current.locationUrl = text;//保存locationUrl
            } else if(this.inDay)
            {
                weather.getLastDay().url = text;//保存一天天气的URL
            }
        } else if(this.currentTag.equals("temperature"))
        {
            weather.current.temp = parseIntOrMin(text);
        } else if(this.currentTag.equals("realfeel"))
        {
            weather.current.feelsLike = parseIntOrMin(text);
        } else if(this.currentTag.equals("humidity"))
        {
            weather.current.humidity = text;
        } else if(this.currentTag.equals("weathertext"))
        {
            weather.current.condition = text;
        } else if(this.currentTag.equals("windspeed"))
        {
            weather.current.windSpeed = parseIntOrMin(text);
        } else if(this.currentTag.equals("winddirection"))
        {
            weather.current.windDirection = text;
        } else if(this.currentTag.equals("uvindex"))
        {
            // The uvindex text lands in locationId; startElement has already put its index
            // attribute into visibility.
            weather.current.locationId = text;
        } else if(this.currentTag.equals("weathericon"))
        {//天气图标的索引
            if(this.inCurrentConditions)
            {//当前天气图标索引
                weather.current.icon = text;
            } else if((this.inDay) && (!this.inDaytime))
            {//一天天气图标索引
                weather.getLastDay().icon = text;
            }
        } else if(this.currentTag.equals("obsdate"))
        {//日期
            observationDate = text;
        }
        else if(this.currentTag.equals("daycode"))
        {//星期代码
            weather.getLastDay().dayOfWeek = text;
        } else if(this.currentTag.equals("sunrise"))
        {//处理日出
            weather.getLastDay().sunrise = parseDate(text);
        } else if(this.currentTag.equals("sunset"))
        {//处理日落
            weather.getLastDay().sunset = parseDate(text);
        } else if(this.currentTag.equals("txtshort"))
        {
            if(!this.inDaytime)
                weather.getLastDay().condition = text;//一天的天气信息
        } else if(this.currentTag.equals("hightemperature"))
        {
            if(!this.inDaytime)
                weather.getLastDay().tempHigh = parseIntOrMin(text);//一天的最高温度
        } else if(this.currentTag.equals("lowtemperature"))
        {
            if(!this.inDaytime)
                weather.getLastDay().tempLow = parseIntOrMin(text);//一天的最低温度
        } else if(this.currentTag.equals("realfeelhigh"))
        {
            if(!this.inDaytime)
                weather.getLastDay().feelsHigh = parseIntOrMin(text);
        } else if((this.currentTag.equals("realfeellow")) && (!this.inDaytime))
        {
            weather.getLastDay().feelsLow = parseIntOrMin(text);
        }
        // Section flags are matched by localName, not currentTag, so they are updated even for
        // elements that had children.
        if(localName.equals("currentconditions"))
        {//localName等于CurrentConditions
            this.inCurrentConditions = false;
        } else if(localName.equals("day"))
        {
            this.inDay = false;
        } else if(localName.equals("daytime"))
        {
            // Closing daytime switches off the remaining guarded day-field writes until the next
            // day element resets the flag.
            this.inDaytime = true;//“daytime”是"day"下的子标签
        }
        this.currentTag = "";
    }

    @Override
    public final void startDocument() throws SAXException
    {//开始解析XML文档
        weather = new WeatherForecast(5);//5天的预测信息
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        // localName is filled because the caller turns namespace processing on; without that,
        // these comparisons could see empty names.
        currentTag = localName;//当前XML的标签为localName
        text = "";//清空当前XML的抽取内容

        if(localName.equals("country"))
        {
            countryCode = attributes.getValue("code");
        }
        else if(localName.equals("currentconditions"))
        {//当前天气
            // A new CurrentWeather replaces any earlier one, and the current-condition tags in
            // endElement write into it.
            weather.current = new CurrentWeather();
            this.inCurrentConditions = true;
        }
        else if(localName.equals("day"))
        {//day表示一天的情况记录
            weather.addDay();
            this.inDay = true;
            this.inDaytime = false;
        }
        else if(this.currentTag.equals("uvindex"))
        {
            weather.current.visibility = parseIntOrMin(attributes.getValue("index"));
            //存储uv index
        } else if(localName.equals("watchwarnareas"))
        {
            this.inWatchWarnAreas = true;
            try
            {//watchwarnareas标签处理，若返回为1，则正在警告
                // A missing isactive makes parseIntOrMin throw NullPointerException, which the
                // catch absorbs, leaving the flag unchanged; any value that rounds to 1, such as
                // "1.0", sets it.
                watchWarningActive = (parseIntOrMin(attributes.getValue("isactive")) == 1);
            }catch (Exception e)
            {
            }
        }
    }

    //由城市、行政地区和国家代码拼出地区名称
    public final String getLocationName()
    {
        StringBuilder name;
        try
        {//城市存在的话
            // The StringBuilder constructor throws NullPointerException for a null city, which
            // becomes an empty start here.
            name = new StringBuilder(city);
        } catch (NullPointerException e) {
            name = new StringBuilder("");//城市为空的话
        }
        // Example: "Springfield", "Illinois", "US" gives "Springfield, Illinois, US", while
        // "Lyon", "lyon", "FR" gives "Lyon, FR".
        if((!TextUtils.isEmpty(adminArea)) && (!adminArea.equalsIgnoreCase(city)))
            name.append(", ").append(adminArea);//adminArea存在且不与city相同的话，添加adminArea
        if(!TextUtils.isEmpty(countryCode))
            name.append(", ").append(countryCode);
        return name.toString();
    }

    //辅助函数

    private static int parseIntOrMin(String text)
    {//解析字符串为整数，如果解析失败，则返回Integer.MIN_VALUE
        int i = Integer.MIN_VALUE;
        try
        {
            // Math.round on the parsed float turns "72.6" into 73 and "-3.5" into -3; only
            // NumberFormatException is caught, so null input throws NullPointerException.
            i = Math.round(Float.parseFloat(text));//注意，round rounds到最近的整型（也就表示小数点位保留到整数）
        }catch(NumberFormatException e)
        {
        }
        return i;
    }

    private static float parseFloatOrNaN(String text)
    {//解析字符串为浮点数，如果解析失败，则返回NaN
        // 0.0F / 0.0F is NaN, the value returned for unparsable text.
        float f = (0.0F / 0.0F);
        try
        {
            f = Float.parseFloat(text);
        } catch (NumberFormatException e)
        {

        }
        return f;
    }

    private long parseDate(String text)
    {//把观测日期和时间拼接后解析为毫秒时间，如果解析失败，则返回0
        long timeInMillis = 0L;
        try {
            // Date.parse reads the joined text as local time unless it names a zone; any failure
            // leaves the result at 0.
            timeInMillis = Date.parse(this.observationDate + " " + text);
        } catch (Exception e) {
        }
        return timeInMillis;
    }
}
