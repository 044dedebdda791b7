/*
 * Gives each test a fresh MockWebServer, started before the test and shut down after it, plus a
 * main-looper handler that collects every result model; await drives the looper until the wanted
 * number of results has arrived.
 */
package com.garrara.network.http;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A local test server, and the messages that reach a complete handler on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CabServerTestBase {

	protected MockWebServer mServer = new MockWebServer();

	/**
	 * Grows across all sends in one test, so counts passed to await are running totals.
	 */
	protected List<ICabTaskModel> mReceived = new ArrayList<ICabTaskModel>();

	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mReceived.add((ICabTaskModel) msg.obj);
		}
	};

	@Before
	public void startServer() throws Exception {
		mServer.start();
	}

	@After
	public void stopServer() throws Exception {
		mServer.shutdown();
	}

	protected String url() {
		return "http://127.0.0.1:" + mServer.getPort();
	}

	/** Idles the main looper until count messages have arrived, and returns the last one's result. */
	protected HashMap<String, Object> await(int count) throws InterruptedException {
		// Runs up to 1000 rounds of about 10 ms each, so it gives up after roughly ten seconds.
		for (int i = 0; i < 1000 && mReceived.size() < count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The exact count is checked, so too many messages fail as well as too few.
		assertEquals(count, mReceived.size());
		// count is 1-based, so await(2) returns the second result.
		return mReceived.get(count - 1).getResult();
	}

	protected static File write(File file, String strBody) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(strBody.getBytes("utf-8"));
		fos.close();
		return file;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "utf-8");
	}
}
