/*
 * Provides typed get and set access to key-value settings kept in one of two backends, chosen by
 * the remote flag. One is the widget store, addressed by category, profile and key, where every
 * value is held as a string; the other is an Android SharedPreferences file that a subclass
 * assigns to prefs. The typed getters and setters check remote first and use prefs only when it is
 * false. With remote false and prefs null, reads return their default and writes are dropped.
 * Subclasses choose the backend, category and profile in their constructors before any access.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BasePreferences
{
	protected Context context = null;
	/**
	 * Set in the constructor from WidgetStore.getHelper, so remote reads and writes work even when
	 * a subclass never assigns prefs.
	 */
	protected WidgetDatabaseHelper store = null;
	// when true, values are kept in the widget store instead of SharedPreferences
	protected boolean remote = false;
	protected SharedPreferences prefs = null;
	/**
	 * Category and profile together form the namespace of every remote key, so two instances with
	 * different profiles read separate values for the same key.
	 */
	protected String category = "Preference";
	protected String profile = "Default";
	
	public BasePreferences(Context context)
	{
		this.context = context;
		store = WidgetStore.getHelper(context);
	}

	// parses an int saved as a string, falling back to the default
	public final int readInt(String key,int defaultValue)
	{
		int value = defaultValue;
		try
		{
			// getString may give null or text such as "abc"; the parse exception is swallowed and
			// defaultValue returned. For example, stored "12" gives 12, and an absent key gives
			// defaultValue.
			value = Integer.parseInt(getString(key,null));
		}
		catch (Exception e)
		{
		}
		return value;
	}
	
	public final boolean getBoolean3(String key,boolean defaultValue)
	{
		boolean value = defaultValue;
		if (remote)
		{
			String v = WidgetStore.getValue(store,category,profile,key);
			// Boolean.valueOf yields true only for "true" in any letter case; any other stored
			// text gives false rather than defaultValue.
			if (v != null) value = Boolean.valueOf(v);
		}
		else if (prefs != null)
		{
			value = prefs.getBoolean(key,defaultValue);
		}
		return value;
	}
	
	public final int getInt(String key,int defaultValue)
	{
		int value = defaultValue;
		if (remote)
		{
		    String v = WidgetStore.getValue(store,category,profile,key);
		    // Unlike readInt, a stored value that is not a decimal int makes Integer.valueOf throw
		    // NumberFormatException to the caller.
		    if (v != null) value = Integer.valueOf(v);
		}
		else if (prefs != null)
		{
			value = prefs.getInt(key,defaultValue);
		}
		return value;
	}
	
	public final long getLong(String key)
	{
	    // An absent key reads as 0 in both backends, so a stored 0 cannot be told apart from a
	    // missing value.
	    long value = 0;
	    if (remote)
	    {
	        String v = WidgetStore.getValue(store,category,profile,key);
	        if (v != null) value = Long.valueOf(v);
	    }
	    else if (prefs != null)
	    {
	        value = prefs.getLong(key,0);
	    }
	    return value;
	}
	
	public final float getFloat(String key)
	{
	    // NaN marks an absent value; callers must test it with Float.isNaN because NaN never
	    // equals itself.
	    float value = Float.NaN;
	    if (remote)
        {
            String v = WidgetStore.getValue(store,category,profile,key);
            if (v != null) value = Float.valueOf(v);
        }
        else if (prefs != null)
        {
            value = prefs.getFloat(key,Float.NaN);
        }
        return value;
	}
	
	public final void remove(String key)
	{
		// Acts on SharedPreferences only and does not look at the remote flag.
		if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
	}
	
	public final void setFloat(String key,float value)
	{
	    if (remote)
        {
            // Remote values are stored as text via String.valueOf, e.g. 1.5f becomes "1.5", which
            // getFloat parses back with Float.valueOf.
            putRemote(key,String.valueOf(value));
        }
        else if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(key,value);
            // commit blocks until the write finishes, so the value is persisted when the setter
            // returns.
            editor.commit();
        }
	}
	
	public final void setLong(String key,long value)
    {
        if (remote)
        {
            putRemote(key,String.valueOf(value));
        }
        else if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key,value);
            editor.commit();
        }
    }
	
	public final String getString(String key,String defaultValue)
	{
		String str = defaultValue;
		if (remote)
		{
		    String value = WidgetStore.getValue(store,category,profile,key);
			if (value != null)
			{
				str = value;
			}
		}
		else if (prefs != null)
		{
			str = prefs.getString(key,defaultValue);
		}
		return str;
	}
	
	public final void setBoolean(String key,boolean value)
	{
		if (remote)
        {
            putRemote(key,String.valueOf(value));
        }
        else if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key,value);
            editor.commit();
        }
	}
	
	public final void setInt(String key,int value)
	{
		if (remote)
        {
            putRemote(key,String.valueOf(value));
        }
        else if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key,value);
            editor.commit();
        }
	}
	
	public final void setString(String key,String value)
	{
	    if (remote)
	    {
	        putRemote(key,value);
	    }
	    else if (prefs != null)
	    {
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(key,value);
	        editor.commit();
	    }
	}
	
	public final String getProfile()
	{
		return profile;
	}
	
	public final void setProfile(String profile)
    {
		// Changes which remote namespace later reads and writes use; SharedPreferences access is
		// unaffected.
		this.profile = profile;
    }

	
	public final void putRemote(String key,String value)
    {
        WidgetStore.putValue(store,category,profile,key,value);
    }
}
