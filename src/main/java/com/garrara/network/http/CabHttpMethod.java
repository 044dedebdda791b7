/*
 * Lists the four request methods a model can take, each holding an int code.
 */
package com.garrara.network.http;

/**
 * HTTP methods; the constant's name is the method name sent on the connection.
 */
public enum CabHttpMethod {
	GET						(1),
	POST					(2),
	HEAD					(3),
	DELETE					(4)
	;
	private int value;
	private CabHttpMethod(int value) {
		this.value = value;
	}
}
