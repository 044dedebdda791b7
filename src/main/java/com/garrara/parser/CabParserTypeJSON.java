/*
 * Turns a JSON body into a JSONObject or JSONArray, or null for anything else; the stream form
 * reads every character into a string and hands it to the string form.
 */
package com.garrara.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses a JSON body into a JSONObject or JSONArray.
 */
public class CabParserTypeJSON implements ICabParser {

	/** Returns null when the source is not a JSON object or array. */
	public Object excute(String source) {
		try {
			// Only the first value is read, so a bare number or string fails the type check below.
			Object objValue = new JSONTokener(source).nextValue();
			if (objValue instanceof JSONObject || objValue instanceof JSONArray) {
				return objValue;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Reads the stream as UTF-8 and closes it. */
	public Object excute(InputStream stream) {
		StringBuilder strbBody = new StringBuilder();
		try {
			InputStreamReader isr = new InputStreamReader(stream, "utf-8");
			char[] cBuffer = new char[256];
			int intReadCount = 0;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((intReadCount = isr.read(cBuffer)) > 0) {
				strbBody.append(cBuffer, 0, intReadCount);
			}
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return excute(strbBody.toString());
	}
}
