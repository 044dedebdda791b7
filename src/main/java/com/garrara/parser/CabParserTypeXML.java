/*
 * Builds a DOM Document from XML text or a stream through one shared step that turns any parse
 * error into null; the stream form closes the stream even when parsing fails.
 */
package com.garrara.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Parses an XML body into a DOM Document.
 */
public class CabParserTypeXML implements ICabParser {

	public Object excute(String source) {
		return parse(new InputSource(new StringReader(source)));
	}

	/** The stream is closed after parsing; its encoding comes from the XML declaration. */
	public Object excute(InputStream stream) {
		try {
			return parse(new InputSource(stream));
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Returns null when the source is not well-formed. */
	private Object parse(InputSource source) {
		try {
			// A new factory with default settings is made on each call.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
