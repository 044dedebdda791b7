/*
 * Sends one real GET under Robolectric with a handler bound to the main looper, then spins that
 * looper until the handler has stored the result model.
 */
package com.garrara.example;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabTaskModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sends a GET for the URL given as -Durl=... and prints the result map, as an app would use the
 * library. Run it with: mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/hello.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private ICabTaskModel mResult;

	@Test
	public void run() throws Exception {
		CabTaskDelegate delegate = new CabTaskDelegate();
		ICabTaskModel ntModel = delegate.getModelInstance().setURL(System.getProperty("url"));
		delegate.sendRequest(ntModel, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mResult = (ICabTaskModel) msg.obj;
			}
		});
		// The main looper only runs when idled here, so this loop is what delivers the message;
		// there is no timeout, so it spins until a reply comes.
		while (mResult == null) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		System.out.println(mResult.getResult());
	}
}
