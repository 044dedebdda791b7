/*
 * Runs the download task directly against a local server to check resuming. A GET first asks the
 * size with HEAD, then requests only the missing bytes. A complete file is kept without a fetch,
 * and the file is replaced when the server ignores Range.
 */
package com.garrara.network.http.task;

import static org.junit.Assert.assertEquals;

import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabServerTestBase;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabTaskModel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class CabTaskTypeFileDownloadTest extends CabServerTestBase {

	private File mFile;

	/** Starts the resumable download of a 5-byte file over a local one holding strLocal. */
	private HashMap<String, Object> download(CabHttpMethod method, String strURL, String strLocal, MockResponse... responses) throws Exception {
		// The local file holds what an earlier download left.
		mFile = write(new File(Files.createTempDirectory("cab").toFile(), "file.txt"), strLocal);
		// Only a GET asks the size with a HEAD first.
		if (method == CabHttpMethod.GET) {
			// This HEAD reply gives the full size, 5 bytes, which is compared against the local
			// length.
			mServer.enqueue(new MockResponse().setHeader("Content-Length", 5));
		}
		for (MockResponse response : responses) {
			mServer.enqueue(response);
		}
		ICabTaskModel ntModel = new CabTaskDelegate().getModelInstance().setURL(strURL).addPath("file.txt").setHttpMethod(method)
				.setDownloadFilePath(mFile.getParent()).setDownloadFileName(mFile.getName());
		// The handler goes on the model because the task is run here without the delegate.
		ntModel.setCompleteHandler(mHandler);
		new CabTaskTypeFileDownload().execute(ntModel);
		return await(mReceived.size() + 1);
	}

	@Test
	public void aPartialFileIsResumedWithRange() throws Exception {
		// The local file has 3 of 5 bytes, so the Range starts at 3 and the 206 body lo is
		// appended.
		HashMap<String, Object> result = download(CabHttpMethod.GET, url(), "hel", new MockResponse().setResponseCode(206).setBody("lo"));
		assertEquals("HEAD", mServer.takeRequest().getMethod());
		RecordedRequest request = mServer.takeRequest();
		assertEquals("bytes=3-", request.getHeader("Range"));
		assertEquals("success", result.get("type"));
		assertEquals(mFile.getAbsolutePath(), result.get("data"));
		assertEquals("hello", read(mFile));

		// A server that ignores Range sends the whole file, which replaces the partial one.
		download(CabHttpMethod.GET, url(), "hel", new MockResponse().setBody("hello"));
		// The whole body replaced the file rather than being appended to it.
		assertEquals("hello", read(mFile));

		// Another method fetches the whole file at once.
		result = download(CabHttpMethod.POST, url(), "hel", new MockResponse().setBody("hello"));
		// No HEAD reply was queued for POST, and the body overwrote hel.
		assertEquals("success", result.get("type"));
		assertEquals("hello", read(mFile));
	}

	@Test
	public void aCompleteFileIsNotFetchedAgain() throws Exception {
		// 5 local bytes match the size of 5, so only the HEAD is sent.
		assertEquals("success", download(CabHttpMethod.GET, url(), "hello").get("type"));
		assertEquals(1, mServer.getRequestCount());
		assertEquals("hello", read(mFile));
	}

	@Test
	public void aClosedPortFails() throws Exception {
		String strClosedURL = url();
		mServer.shutdown();
		HashMap<String, Object> result = download(CabHttpMethod.GET, strClosedURL, "hel");
		assertEquals("fail", result.get("type"));
		// This task reports failures with CF codes, not the RN codes seen from the delegate.
		assertEquals("CF0001", ((Map<?, ?>) result.get("data")).get("code"));
	}
}
