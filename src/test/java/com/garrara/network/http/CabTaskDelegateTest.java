/*
 * Drives CabTaskDelegate against a local server and checks both what is sent and what reaches the
 * handler. It covers path and query building, POST body encodings, multipart layout, parser
 * choice, failure codes, cookie keeping, the receive filter and downloads. Each send queues one
 * response and waits for the next result, so a test may send several times in a row.
 */
package com.garrara.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrara.parser.CabParserTypeJSON;
import com.garrara.parser.ICabParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

public class CabTaskDelegateTest extends CabServerTestBase {

	private CabTaskDelegate mDelegate = new CabTaskDelegate();

	/** A parser of the test's own, built by the model from its class. */
	public static class UpperCaseParser implements ICabParser {
		public Object excute(String source) { return source.toUpperCase(); }
		public Object excute(InputStream stream) { return null; }
	}

	private ICabTaskModel model() {
		return mDelegate.getModelInstance().setURL(url());
	}

	/**
	 * Waiting for one more result than already received makes each call return its own result,
	 * even after earlier sends.
	 */
	private HashMap<String, Object> send(ICabTaskModel ntModel, MockResponse response) throws Exception {
		mServer.enqueue(response);
		mDelegate.sendRequest(ntModel, mHandler);
		return await(mReceived.size() + 1);
	}

	private static MockResponse response(String contentType, String body) {
		return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
	}

	@SuppressWarnings("unchecked")
	private static Object code(HashMap<String, Object> result) {
		assertEquals("fail", result.get("type"));
		return ((Map<String, Object>) result.get("data")).get("code");
	}

	@Test
	public void getSendsPathAndQueryAndParsesTheResponse() throws Exception {
		// Insertion order matters here: the pairs show up in the path as id, then tab.
		LinkedHashMap<String, String> mapPath = new LinkedHashMap<String, String>();
		mapPath.put("id", "7");
		mapPath.put("tab", "posts");
		Map<String, Object> mapNested = new HashMap<String, Object>();
		mapNested.put("x", "y z");
		ICabTaskModel ntModel = model().addPath("users").appPath(mapPath).setTag("top")
				.setParam("m", mapNested).setParam("l", Arrays.asList(1, 2)).setParam("n", null);

		HashMap<String, Object> result = send(ntModel, response("application/json; charset=utf-8", "{\"a\":1}"));
		assertEquals("success", result.get("type"));
		RecordedRequest request = mServer.takeRequest();
		assertEquals("GET", request.getMethod());
		// Each path map pair becomes two segments after the added path.
		assertTrue(request.getPath(), request.getPath().startsWith("/users/id/7/tab/posts?"));
		// A nested map is sent as key[sub], and the space is encoded as a plus.
		assertTrue(request.getPath(), request.getPath().contains("m[x]=y+z"));
		assertTrue(request.getPath(), request.getPath().contains("l[]=1&l[]=2"));
		// A null value is sent as an empty one.
		assertTrue(request.getPath(), request.getPath().contains("n="));
		assertEquals(1, ((JSONObject) result.get("data")).getInt("a"));

		// The body is decoded in the charset that the response names. A bare model takes common values.
		result = send(new CabTaskModel().setCommon("URL", url()).setHttpMethod(CabHttpMethod.GET), response("text/plain; charset=utf-8", "한글"));
		assertEquals("한글", result.get("data"));
	}

	@Test
	public void postSendsTheBodyInTheModelsEncoding() throws Exception {
		// With no encoding set, a POST is sent form-encoded.
		send(model().setHttpMethod(CabHttpMethod.POST).setParam("a", "b c"), response("text/plain", "ok"));
		RecordedRequest request = mServer.takeRequest();
		assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
		assertEquals("a=b+c", request.getBody().readUtf8());

		Map<String, Object> mapItem = new HashMap<String, Object>();
		mapItem.put("a", 1);
		send(model().setHttpMethod(CabHttpMethod.POST).setParamEncoding(CabEncodingType.JSON)
				.setParam("l", Arrays.asList(mapItem)), response("text/plain", "ok"));
		request = mServer.takeRequest();
		assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
		// A list of maps is nested as a JSON array of objects.
		assertEquals("{\"l\":[{\"a\":1}]}", request.getBody().readUtf8());

		send(model().setHttpMethod(CabHttpMethod.POST).setParamEncoding(CabEncodingType.PLAIN)
				.setParam("only", "plain text"), response("text/plain", "ok"));
		// PLAIN sends the value alone, without its key.
		assertEquals("plain text", mServer.takeRequest().getBody().readUtf8());
	}

	@Test
	public void multipartSendsValueAndFileParts() throws Exception {
		File dir = Files.createTempDirectory("cab").toFile();
		// An unknown extension is sent as application/octet-stream.
		File fileFirst = write(new File(dir, "first.unknownext"), "first body");
		File fileSecond = write(new File(dir, "second.unknownext"), "second body");
		ICabTaskModel ntModel = model().addMultipartParam("title", "한글")
				.addMultipartParam("file", fileFirst).addMultipartParam("file", fileSecond);

		// No method was set, yet the multipart parts make the request a POST with a fixed
		// boundary.
		assertEquals("success", send(ntModel, response("text/plain", "ok")).get("type"));
		RecordedRequest request = mServer.takeRequest();
		String strBody = request.getBody().readUtf8();
		assertEquals("POST", request.getMethod());
		assertEquals("multipart/form-data; boundary=bOuNdArY", request.getHeader("Content-Type"));
		// A value part has no filename and is sent in UTF-8.
		assertTrue(strBody, strBody.contains("--bOuNdArY\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n한글\r\n"));
		assertTrue(strBody, strBody.contains("name=\"file\"; filename=\"first.unknownext\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nfirst body\r\n"));
		assertTrue(strBody, strBody.contains("filename=\"second.unknownext\""));
		// The closing boundary ends with two dashes and CRLF.
		assertTrue(strBody, strBody.endsWith("--bOuNdArY--\r\n"));
	}

	@Test
	public void parsersFollowTheModelAndTheContentType() throws Exception {
		// With no parser chosen, application/xml yields a DOM Document.
		HashMap<String, Object> result = send(model(), response("application/xml", "<root><a/></root>"));
		assertEquals("root", ((Document) result.get("data")).getDocumentElement().getTagName());

		// A parser class overrides the content type; with text/plain the text would otherwise come
		// back as is.
		result = send(model().setParserClass(UpperCaseParser.class), response("text/plain", "abc"));
		assertEquals("ABC", result.get("data"));

		// Here the body reaches the set JSON parser as a stream, and the text/plain type does not
		// matter.
		result = send(model().setParserSourceType(CabParserSourceType.INTPUT_STREAM).setParser(new CabParserTypeJSON()),
				response("text/plain", "[1,2]"));
		assertEquals("[1,2]", result.get("data").toString());

		// A JSON type with an unparsable body fails with RN0002 and keeps the raw text in the data
		// map.
		result = send(model(), response("application/json", "not json"));
		assertEquals("RN0002", code(result));
		assertEquals("not json", ((Map<?, ?>) result.get("data")).get("raw"));

		// A stream source with no parser for text/plain fails with RN0013.
		result = send(model().setParserSourceType(CabParserSourceType.INTPUT_STREAM), response("text/plain", "abc"));
		assertEquals("RN0013", code(result));
	}

	@Test
	public void errorStatusesAndAClosedPortFail() throws Exception {
		// Each status class gets its own code, and the 302 is not followed.
		assertEquals("RN9300", code(send(model(), new MockResponse().setResponseCode(302))));
		assertEquals("RN9400", code(send(model(), new MockResponse().setResponseCode(404))));
		assertEquals("RN9500", code(send(model(), new MockResponse().setResponseCode(500))));

		// The port is taken while the server still runs.
		String strClosedURL = url();
		mServer.shutdown();
		mDelegate.sendRequest(mDelegate.getModelInstance().setURL(strClosedURL), mHandler);
		// This is the fourth message of the test, and a refused connection gives RN0001.
		assertEquals("RN0001", code(await(4)));
	}

	@Test
	public void cookiesAreKeptOnlyWhenGettable() throws Exception {
		// The cookie set on this non-gettable request is never stored.
		send(model().setGettableCookie(false), response("text/plain", "ok").setHeader("Set-Cookie", "other=1"));
		send(model(), response("text/plain", "ok").setHeader("Set-Cookie", "sid=abc"));
		send(model(), response("text/plain", "ok"));

		// Requests come back in order; only the third carries the sid cookie set by the second
		// reply.
		assertNull(mServer.takeRequest().getHeader("Cookie"));
		assertNull(mServer.takeRequest().getHeader("Cookie"));
		assertEquals("sid=abc", mServer.takeRequest().getHeader("Cookie"));
	}

	@Test
	public void receiveDataFilterReplacesTheResult() throws Exception {
		final HashMap<String, Object> mapFiltered = new HashMap<String, Object>();
		ICabTaskModel ntModel = model().setReceiveDataFilter(new ICabReceiveDataFilter() {
			public HashMap<String, Object> correctRecieveData(HashMap<String, Object> recieveData) {
				// Before filtering, data holds the text body as a string.
				mapFiltered.put("was", recieveData.get("data"));
				return mapFiltered;
			}
		});
		// The filter's own map is delivered, checked by identity.
		assertTrue(send(ntModel, response("text/plain", "raw")) == mapFiltered);
		assertEquals("raw", mapFiltered.get("was"));
	}

	@Test
	public void downloadsSaveToThePathAndTheAttachmentsName() throws Exception {
		File dir = Files.createTempDirectory("cab").toFile();
		// The body is saved as path plus name, and the result data is the saved file's path.
		HashMap<String, Object> result = send(model().setDownloadFilePath(dir.getPath()).setDownloadFileName("out.bin"),
				response("application/octet-stream", "saved body"));
		assertEquals("success", result.get("type"));
		assertEquals("saved body", read(new File((String) result.get("data"))));

		File dirAttach = new File(dir, "attach");
		dirAttach.mkdir();
		// No name is set here, so the file name comes from Content-Disposition.
		result = send(model().setDownloadFilePath(dirAttach.getPath()),
				response("application/pdf", "pdf body").setHeader("Content-Disposition", "attachment; filename=\"report.pdf\""));
		assertEquals(new File(dirAttach, "report.pdf").getAbsolutePath(), result.get("data"));
		assertEquals("pdf body", read(new File(dirAttach, "report.pdf")));

		result = send(model().setDownloadFilePath(dirAttach.getPath()),
				response("text/plain", "escaped").setHeader("Content-Disposition", "attachment; filename=\"../x\""));
		// A name that climbs out of the directory fails with RN0009, and nothing is written beside
		// dir.
		assertEquals("RN0009", code(result));
		assertFalse(new File(dir, "x").exists());
	}
}
