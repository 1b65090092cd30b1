/*
 * Gson deserializer for Date values. An all-digit string is taken as Unix seconds; other strings
 * are tried against each pattern in order, and the first that parses wins. If none parses, a
 * JsonParseException names the supported formats.
 */
package com.dorrerel.utils;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DateSerizlier implements JsonDeserializer<Date> {

	private static final String[] DATE_FORMATS = new String[] { "yyyy-MM-dd HH:mm:ss","yyyy年MM月dd日 HH:mm" };

	@Override
	public Date deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {    	
    	String value = jsonElement.getAsString();
    	    	
    	// TextUtils.isDigitsOnly returns true for "", so the length test sends the empty string to
    	// the pattern branch, where it fails with JsonParseException instead of a
    	// NumberFormatException from Long.parseLong.
    	if(value.length() == 0 || !TextUtils.isDigitsOnly(value)){
    		for (String format : DATE_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.CHINA).parse(jsonElement.getAsString());
                } catch (ParseException e) {
                }
            }
    		throw new JsonParseException("Unparseable date: \"" + jsonElement.getAsString()
                    + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
    	}else{
    		// Seconds are scaled to milliseconds, e.g. "1500" gives 1,500,000 ms after the epoch.
    		return new Date(Long.parseLong(value) * 1000);
    	}
       
    }
}
