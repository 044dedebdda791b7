/*
 * Enumerates how request parameters are encoded, each with a numeric code.
 */
package com.garrara.network.http;

public enum CabEncodingType {
	QUERY_STRING			(1),
	JSON					(2),
	PLAIN					(4)
	;
	private int value;
	private CabEncodingType(int value) {
		this.value = value;
	}
}
