/*
 * Declares a hook that takes received data and returns a corrected map.
 */
package com.garrara.network.http;

import java.util.HashMap;

public interface ICabReceiveDataFilter {
	HashMap<String, Object> correctRecieveData( HashMap<String, Object> recieveData);
}
