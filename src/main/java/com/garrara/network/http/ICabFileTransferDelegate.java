/*
 * Declares a delegate that targets a URL, collects file paths to send, sets retries, and sends.
 */
package com.garrara.network.http;

import android.os.Handler;

public interface ICabFileTransferDelegate  {
	public void setURL(String url, String path);
	
	public void addSendTaget(String TargetFilePath);
	public void removeSendTaget(String TargetFilePath);
	public void sendRequest(Handler completeHandler);
	
	public void setRetryCount( int count);
}
