/*
 * Fetches a weather XML feed over HTTP, parses it with AccuWeatherHandler and writes the results
 * into WeatherPreferences. The constructor takes a snapshot of the saved query and coordinates.
 * updateWeather builds the request from them, then stores current conditions. Where allowed, it
 * fills in location name, coordinates and time zone from the feed, then saves or clears alerts and
 * stores up to five forecast days. It returns false when neither query nor coordinates exist or
 * when fetching or parsing fails.
 */
package com.ixrazo.fancywidgets.weather;

import android.text.TextUtils;
import android.util.Log;

import com.ixrazo.fancywidgets.settings.WeatherPreferences;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

//天气更新类
public final class WeatherUpdater {
    private WeatherPreferences settings = null;
    private String locationQuery = null;//请求URL中的查询参数（地区名称或经纬度）
    private String locationName = null;//某个地区(比如某个城市)名称
    private float latitude = Float.NaN;//纬度，未知时为NaN
    private float longitude = Float.NaN;//经度，未知时为NaN
    private boolean useLocation;//是否保存天气警报
    /**
     * Set to null before each fetch and to the handler's forecast only after a complete parse, so
     * null after the try means the update failed.
     */
    private WeatherForecast weatherData = null;

    //大致过程：先获取地区名称、经纬度
    //->获取天气信息（先获取一个URL，然后用InputStream方式获取输入流，再用读取器读取并处理输入流）
    //->保存当前天气、地区名称、经纬度和时区信息
    //->如果启用了天气警报，则保存警报信息，否则清除警报
    //->获取并处理接下来5天的天气预测信息，并保存，最后返回true
    public WeatherUpdater(WeatherPreferences settings, boolean useLocation) {
        this.settings = settings;
        this.useLocation = useLocation;
        this.locationName = settings.getQuery();
        // Read once here, so later changes to the saved coordinates are not seen by this instance.
        this.latitude = settings.getFloat("latitude");
        this.longitude = settings.getFloat("longitude");
    }

    public final boolean updateWeather(boolean logQueryDetails)
    {
        boolean bool1 = false;//默认返回false
        // A saved query always wins over coordinates; the coordinates are checked only when there
        // is no query.
        if(!TextUtils.isEmpty(this.locationName))//若某个地区(比如某个城市)名称存在
        {
            //AccuWeather采用此方式获取location query
            this.locationQuery = "location=" + URLEncoder.encode(this.locationName);
            String tag = "AccuWeather";
            StringBuilder message = new StringBuilder("Update weather for ");
            if (logQueryDetails)
                //若logQueryDetails为true，则日志中显示地区名称
                message.append(this.locationName);
            else {
                //若logQueryDetails为false，则日志中只显示"query"
                message.append("query");
            }
            Log.d(tag, message.toString());
        }
        else if((Float.isNaN(this.latitude)) || (Float.isNaN(this.longitude)))//若无经纬度的话
        {
            Log.w("AccuWeather", "Weather update failed: location not available.");
            // Without a query or coordinates there is nothing to request, so settings are reset
            // and no connection is opened.
            this.settings.reset();//此时重置一下weather preferences，返回false
            return bool1;
        } else //若有经纬度，则query为带有经度和纬度的参数
        {
            //经纬度保留两位小数
            float lat = Math.round(100.0F * this.latitude) / 100.0F;
            float lng = Math.round(100.0F * this.longitude) / 100.0F;

            this.locationQuery = ("slat=" + Float.toString(lat) + "&slon=" + Float.toString(lng));
            String tag = "AccuWeather";
            StringBuilder message = new StringBuilder("Update weather for ");
            if (logQueryDetails)
            {
                //logQueryDetails为true时，日志中显示经纬度
                message.append(Float.toString(lat) + ", " + Float.toString(lng));
            }
            else
            {
                //logQueryDetails为false时，显示"coordinates"字符串
                message.append("coordinates");
            }
            Log.d(tag, message.toString());
        }
        this.weatherData = null;//清空上次的天气数据
        //预备AccuWeather 处理器及其句柄
        AccuWeatherHandler handler = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        XMLReader xmlReader = null;
        InputStreamReader reader = null;
        try
        {

            //从URL获取AccuWeather XML数据以及输入流
            connection = (HttpURLConnection) new URL("http://androiddoes.accu-weather.com/widget/androiddoes/weather-data.asp?" + this.locationQuery).openConnection();
            connection.setConnectTimeout(10000);//连接超时时间为10秒
            connection.setReadTimeout(30000);//读取超时时间为30秒
            inputStream = connection.getInputStream();

            //解析XML数据并处理
            xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Namespace processing must be on so the handlers receive the localName values they
            // compare against.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
            //禁止解析外部实体
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            //先获取一个结果处理器，然后解析结果内容保存到处理器里面，接下来再将处理器与reader连接起来
            handler= new AccuWeatherHandler();
            xmlReader.setContentHandler(handler);

            //将输入流内容保存并存储到处理器
            //注意：对于本地字符to字节的转换，AccuWeather使用utf-8，而不是系统的默认字符集
            reader = new InputStreamReader(inputStream, "utf-8");
            //最后使用reader解析XML流，将其内容解析出来保存到weather中
            xmlReader.parse(new InputSource(reader));
            // Reached only when parse finishes without an exception; any failure in connecting,
            // reading or parsing lands in the catch and leaves weatherData null.
            this.weatherData = handler.weather;
            connection.disconnect();

        } catch (Exception e)
        {
            this.weatherData = null;
        }
        finally {
            try
            {
                // If the connection failed, inputStream is still null and close throws; this catch
                // absorbs that.
                inputStream.close();
            } catch (Exception e2) {
            }
        }
        // weatherData can only be non-null after the handler was created, so the handler's extra
        // fields are usable below.
        if ((this.weatherData != null) && (handler != null))
        {
            //保存或处理天气信息
            CurrentWeather currentWeather = this.weatherData.current;
            if (currentWeather != null)
            {
                this.settings.setString("current_condition", currentWeather.condition);
                this.settings.setString("current_url", currentWeather.locationUrl);
                // Numbers the handler could not parse arrive here as Integer.MIN_VALUE and are
                // stored as they are.
                this.settings.setInt("current_temp", currentWeather.temp.intValue());
                String humidity = currentWeather.humidity;

                if (!TextUtils.isEmpty(humidity)) {
                    //若湿度不是"%"结尾，则结尾加上一个"%"
                    if (!humidity.endsWith("%")) {
                        humidity = humidity + "%";
                    }
                }
                this.settings.setString("current_humidity", humidity);
                this.settings.setInt("current_wind_speed", currentWeather.windSpeed.intValue());
                this.settings.setString("current_wind_direction", currentWeather.windDirection);
                this.settings.setInt("current_feel", currentWeather.feelsLike.intValue());
                this.settings.setString("weather_icon", "accu_icon_" + currentWeather.icon);
                this.settings.setInt("uv_index_value", currentWeather.visibility.intValue());
                this.settings.setString("uv_index_text", currentWeather.locationId);//currentWeather.locationId中存放uv index文本
                this.settings.setLong("forecast_time", System.currentTimeMillis());//保存预测时间
            }
            //如果设置中没有地区名称（或位置缺失且geocoder为2），就使用AccuWeatherHandler解析出的地区名称
            if(TextUtils.isEmpty(this.settings.getLocation())
                    || ((this.settings.isLocationMissing()) && (this.settings.getGeocoder() ==2)))
            {
                String newLocationName = handler.getLocationName();
                if (!TextUtils.isEmpty(newLocationName))
                {
                    this.settings.setLocation(newLocationName);
                    //logQueryDetails为true时，log中显示地区名称
                    String tag = "AccuWeather";
                    StringBuilder message = new StringBuilder("Use AccuWeather location");
                    if (logQueryDetails)
                        message.append(": " + newLocationName);
                    else
                        message.append(".");
                    Log.d(tag, message.toString());
                }
            }
            //如果latitude或longitude没有的话，就将返回的AccuWeatherHandler的经纬度保存下来
            if((Float.isNaN(this.latitude)) || (Float.isNaN(this.longitude)))
            {
                float lat = handler.latitude;
                float lng = handler.longitude;
                if ((!Float.isNaN(lat)) && (!Float.isNaN(lng)))
                {
                    //保存或处理经纬度并进行log处理
                    this.settings.setCoordinates(lat, lng);
                    //logQueryDetails为true时，log中显示经纬度
                    String tag = "AccuWeather";
                    StringBuilder message = new StringBuilder("Use AccuWeather coordinates");
                    if (logQueryDetails)
                        message.append(": " + lat + ", " + lng);
                    else
                        message.append(".");
                    Log.d(tag, message.toString());
                }
            }
            //最后，保存或处理时区信息，并进行log处理
            //如果解析出的时区存在，并且设置允许使用提供商的时区，就保存该时区
            String timeZone = handler.gmtOffset;
            // The stored value is the GMT zone id the handler built from the feed's offset, not
            // the raw offset.
            if((!TextUtils.isEmpty(timeZone)) && (this.settings.getBoolean3("use_provider_timezone", true)))
            {
                this.settings.setString("time_zone", timeZone);
                String str = "AccuWeather";
                StringBuilder message = new StringBuilder("Use AccuWeather time zone");
                if (logQueryDetails)
                    message.append(": " + timeZone);
                else
                    message.append(".");
                Log.d(str, message.toString());
            }

            //如果用户使用了天气警报
            if(this.useLocation)
            {
                WeatherAlert weatherAlert = new WeatherAlert();
                weatherAlert.type = handler.warningType;
                weatherAlert.title = handler.warningType;
                weatherAlert.url = handler.warningUrl;
                List<WeatherAlert> weatherAlerts = new ArrayList<>();
                if(!TextUtils.isEmpty(handler.warningType))
                    weatherAlerts.add(weatherAlert);
                WeatherAlert.saveAlerts(this.settings, weatherAlerts);//保存或处理天气警报信息
            }
            else
            {
                //未使用天气警报时，清除警报信息
                this.settings.setString("weather_alert", null);
            }

            //保存或处理天气预测信息
            int i = 0;//第一天的天气预测信息
            // Five matches the day count of the handler's WeatherForecast; a missing day is
            // skipped, and its index keeps whatever the preferences held before.
            for(;i < 5; i++)
            {
                //存在的话，一天天地获取、并保存下来
                DayForecast dayForecast = this.weatherData.getDay(i);
                if (dayForecast != null)
                {
                    this.settings.setDayOfWeek(i, dayForecast.dayOfWeek);
                    this.settings.setDayCondition(i, dayForecast.condition);
                    this.settings.setDayUrl(i, dayForecast.url);
                    this.settings.setDayHigh(i, dayForecast.tempHigh.intValue());
                    this.settings.setDayLow(i, dayForecast.tempLow.intValue());
                    this.settings.setDayIcon(i, "accu_icon_" + dayForecast.icon);
                    long sunrise = dayForecast.sunrise;
                    long sunset = dayForecast.sunset;

                    if(i == 0)//第一天的预测信息
                    {
                        // parseDate yields 0 on failure, so sunrise_time and sunset_time are
                        // replaced only when both times parsed.
                        if ((sunrise > 0L) && (sunset > 0L))
                        {
                            if (logQueryDetails)
                            {
                                Log.d("AccuWeather", "Sunrise: " + new Date(sunrise).toString());
                                Log.d("AccuWeather", "Sunset: " + new Date(sunset).toString());
                            }
                            this.settings.setLong("sunrise_time", sunrise);
                            this.settings.setLong("sunset_time", sunset);
                        }
                        // The high and low come from the feels-like values, while tempHigh and
                        // tempLow are stored per day above.
                        this.settings.setInt("current_high", dayForecast.feelsHigh.intValue());//用dayForecast.feelsHigh作为current_high
                        this.settings.setInt("current_low", dayForecast.feelsLow.intValue());//用dayForecast.feelsLow作为current_low
                    }
                    // Per-day times are stored even when 0, unlike sunrise_time and sunset_time
                    // above.
                    this.settings.setDaySunrise(i, sunrise);
                    this.settings.setDaySunset(i, sunset);
                }
            }
            // True as soon as a forecast was parsed, even if it had no current conditions or no
            // days.
            bool1 = true;//最终返回true
        }
        return bool1;
    }
}
