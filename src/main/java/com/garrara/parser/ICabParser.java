/*
 * Lets a parser take a received body either as text or as a raw stream.
 */
package com.garrara.parser;

import java.io.InputStream;

/**
 * Turns a received body into an object. A null return marks the body as unparsable.
 */
public interface ICabParser {
	public Object excute(String source);
	public Object excute(InputStream stream);
}
