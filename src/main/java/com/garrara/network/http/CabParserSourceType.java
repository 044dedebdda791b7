package com.garrara.network.http;

/**
 * Sets whether the parser reads a String or an InputStream.
 */
public enum CabParserSourceType {
	/** parser유형중 문자열을 소스로 가지는 형식 */
	STRING(1),
	/** parser유형중 inputstream을 소스로 가지는 형식 */
	INTPUT_STREAM(2)
	;
	private int value;
	private CabParserSourceType(int value) {
		this.value = value;
	}
}
