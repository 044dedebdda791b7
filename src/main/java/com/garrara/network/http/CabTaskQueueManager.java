/*
 * Lazily creates one shared manager using double-checked locking on a volatile field, and sends
 * each request by handing its model to a new CabTask.
 */
package com.garrara.network.http;

import com.garrara.network.http.task.CabTask;

public class CabTaskQueueManager {

	private volatile static CabTaskQueueManager uniqueInstance;

	public static CabTaskQueueManager getInstance() {
		if ( uniqueInstance == null ) {
			synchronized (CabTaskQueueManager.class) {
				if ( uniqueInstance == null ) {
					uniqueInstance = new CabTaskQueueManager();
				}
			}
		}
		return uniqueInstance;
	}

	private CabTaskQueueManager() {}

	public void sendRequest(ICabTaskModel ntModel) {
		CabTask task = new CabTask();
		task.execute(ntModel);
	}
}
