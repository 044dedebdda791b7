/*
 * Checks the upload delegate against a local server: added files travel in one multipart POST to
 * the URL plus path, removed ones are left out, and a 500 is resent while retries remain.
 */
package com.garrara.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class CabFileTransferDelegateTest extends CabServerTestBase {

	private CabFileTransferDelegate mTransfer = new CabFileTransferDelegate();

	/**
	 * Each file gets its own temporary directory and is added as a target at once.
	 */
	private File target(String strName, String strBody) throws Exception {
		File dir = Files.createTempDirectory("cab").toFile();
		File file = write(new File(dir, strName), strBody);
		mTransfer.addSendTaget(file.getPath());
		return file;
	}

	@Test
	public void targetsGoInOneMultipartPost() throws Exception {
		target("a.txt", "first");
		target("b.txt", "second");
		// The helper adds c.txt and the call then removes it, so only a and b stay.
		mTransfer.removeSendTaget(target("c.txt", "removed").getPath());
		mTransfer.setURL(url(), "upload");
		mServer.enqueue(new MockResponse().setBody("ok"));
		mTransfer.sendRequest(mHandler);

		assertEquals("success", await(1).get("type"));
		RecordedRequest request = mServer.takeRequest();
		String strBody = request.getBody().readUtf8();
		assertEquals("POST /upload HTTP/1.1", request.getRequestLine());
		assertTrue(strBody, strBody.contains("name=\"a.txt\"; filename=\"a.txt\""));
		assertTrue(strBody, strBody.contains("\r\n\r\nfirst\r\n--bOuNdArY"));
		assertTrue(strBody, strBody.contains("\r\n\r\nsecond\r\n--bOuNdArY"));
		assertFalse(strBody, strBody.contains("removed"));
	}

	@Test
	public void aFailIsSentAgainWhileRetriesAreLeft() throws Exception {
		target("a.txt", "first");
		mTransfer.setURL(url(), "upload");
		mTransfer.setRetryCount(1);
		// The 500 gives a fail that uses the single retry; the second reply succeeds, and only
		// that result reaches the handler.
		mServer.enqueue(new MockResponse().setResponseCode(500));
		mServer.enqueue(new MockResponse().setBody("ok"));
		mTransfer.sendRequest(mHandler);

		assertEquals("success", await(1).get("type"));
		assertEquals(2, mServer.getRequestCount());
		mServer.takeRequest();
		assertTrue(mServer.takeRequest().getBody().readUtf8().contains("\r\n\r\nfirst\r\n"));

		// With no retries a 500 is handed straight on as the second message, making three requests
		// in all.
		mTransfer.setRetryCount(0);
		mServer.enqueue(new MockResponse().setResponseCode(500));
		mTransfer.sendRequest(mHandler);
		HashMap<String, Object> result = await(2);
		assertEquals("RN9500", ((Map<?, ?>) result.get("data")).get("code"));
		assertEquals(3, mServer.getRequestCount());
	}
}
