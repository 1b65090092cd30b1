/*
 * Turns an XML update description into an UpdateCheckEntity. parseXml supports only that class,
 * returns null for any other, and turns any parse error into null. The pull loop remembers the
 * latest start-tag name and assigns each non-empty trimmed text to the field for that tag.
 */
package com.dorrerel.utils;

import android.util.Xml;

import com.dorrerel.MyApplication;
import com.dorrerel.model.UpdateCheckEntity;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataParser {
	private static UpdateCheckEntity parseUpdateInfo(
			InputStream inputStream) throws XmlPullParserException, IOException {
		UpdateCheckEntity result = null;
		
		XmlPullParser xmlParse = Xml.newPullParser();
		xmlParse.setInput(inputStream, "utf-8");

		int event = xmlParse.getEventType();
		// Not reset on end tags, so non-empty text between elements would go to the field of the
		// last opened tag; whitespace between tags trims to empty and is skipped.
		String tagName = "";
		while (XmlPullParser.END_DOCUMENT != event) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = xmlParse.getName();
				break;
			case XmlPullParser.TEXT:
				// Literal backslash-n pairs in the text become real line breaks, e.g. "a\nb" as
				// typed in the XML gives two lines.
				String strText = xmlParse.getText().trim().replace("\\n", "\n");
				if (strText.length() != 0) {
					// Created lazily, so a document with no non-empty text gives null, which
					// callers treat as a failed check.
					if (null == result) {
						result = new UpdateCheckEntity();
					}

					if (tagName.equals("result")) {
						result.setResult(MyApplication.String2Int(strText, 0));
					} else if (tagName.equals("file_url")) {
						result.setUpdateUrl(strText);
					} else if (tagName.equals("desc")) {
						result.setDesc(strText);
					} else if (tagName.equals("ver_code")) {
						result.setVersionCode(MyApplication.String2Int(strText, 0));
					} else if (tagName.equals("ver_name")) {
						result.setVersionName(strText);	
					} else if (tagName.equals("images")) {
						result.setImages(strText);
					}
				}

				break;
			}
			
			event = xmlParse.next();
		}
		
		return result;
	}

	public static <Type> Type parseXml(InputStream inputStream, Class<Type> clazz) {
		Type result = null;
		
		try {
			if (clazz.equals(UpdateCheckEntity.class)) {
				result = (Type)parseUpdateInfo(inputStream);
			}
		} catch (Exception e) {}
		
		return result;
	}
	
	public static void closeInputStream(InputStream inputStream) {
		// Closes the stream and ignores any exception, including one from a null stream.
		try {
			inputStream.close();
		} catch (Exception e) {}
	}
}
