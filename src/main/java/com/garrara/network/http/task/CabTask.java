/*
 * Runs one HTTP request off the main thread for a model object and writes the outcome into that
 * model's result map, which onPostExecute then posts to the model's completion Handler.
 * doInBackground builds the URL from host or URL, an encoded path and an optional fragment. GET,
 * HEAD and DELETE put the parameters in the query string; other methods send a form, JSON or
 * multipart body. Cookies pass through the app-wide WebView CookieManager: setCookie attaches them
 * before the request, and getCookie stores Set-Cookie values after a 2xx when the model asks. A
 * 2xx body is saved to a file, parsed, or kept as text; other outcomes become "fail" entries with
 * a code, and an optional filter may rewrite the result last.
 */
package com.garrara.network.http.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabParserSourceType;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.parser.CabParserTypeJSON;
import com.garrara.parser.CabParserTypeXML;
import com.garrara.parser.ICabParser;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP 통신을 담당하는 Task 클래스
 *
 */
public class CabTask extends AsyncTask<ICabTaskModel, Integer, ICabTaskModel> {

	/**
	 * Copies the cookies that the CookieManager holds for this exact request URL into one Cookie
	 * header. It must run before the connection connects, because request properties can no longer
	 * be set after that. When no cookie matches, getCookie returns null and no header is added.
	 */
	private void setCookie(HttpURLConnection connection) {
		CookieManager cookieManager = CookieManager.getInstance();
		
		if (cookieManager.hasCookies()) {
			String sessionId = cookieManager.getCookie(connection.getURL().toString());
			if (sessionId != null) {
				connection.setRequestProperty("Cookie", sessionId);
			}
		}
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments, so base "/data/dl/" and file "/data/dl/../x"
	 * give "/data/x", and the result is false. The trailing separator keeps a sibling such as
	 * "/data/dl2/x" from matching base "/data/dl".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String strBase = dir.getCanonicalPath();
		if (!strBase.endsWith(File.separator)) {
			strBase += File.separator;
		}
		return file.getCanonicalPath().startsWith(strBase);
	}

	/**
	 * Stores each Set-Cookie value under the request URL, so setCookie can send them on later
	 * requests to matching URLs. Nothing happens when the response has no Set-Cookie header.
	 */
	private void getCookie(HttpURLConnection connection) {
		CookieManager cookieManager = CookieManager.getInstance();
		List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");
		if(cookiesHeader != null) {
		    for (String cookieTemp : cookiesHeader) {
		        cookieManager.setCookie(connection.getURL().toString(), cookieTemp);
		    }
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected ICabTaskModel doInBackground(ICabTaskModel... ntModel) {
		// Only the first model is used; any further arguments passed to execute are ignored.
		ICabTaskModel ntModelLocal = ntModel[0];
		HttpURLConnection con = null;
		StringBuilder strbURL = null;

		try {

			URL url = null;

			// Any method other than these three sends its parameters in a request body, and GET,
			// HEAD and DELETE fall to the else branch, which uses a query string.
			if (!ntModelLocal.getHttpMethod().equals(CabHttpMethod.GET) && !ntModelLocal.getHttpMethod().equals(CabHttpMethod.HEAD)
					&& !ntModelLocal.getHttpMethod().equals(CabHttpMethod.DELETE)) {

				boolean isMultipartRequest = false;

				strbURL = new StringBuilder();
				// When both are set, the host takes precedence over the full URL.
				if (ntModelLocal.getHost() != null)
					strbURL.append(ntModelLocal.getHost());
				else
					strbURL.append(ntModelLocal.getURL());

				// Path 처리
				if (ntModelLocal.getPath() != null) {
					// Each segment is URL-encoded separately so the "/" separators survive, and a
					// space becomes %20. The path is expected without a leading "/": "/a/b" splits
					// into "", "a", "b" and yields "//a/b".
					String strPathParticle[] = ntModelLocal.getPath().split("/");
					StringBuilder strb = new StringBuilder();
					try {
						for (int i = 0; i < strPathParticle.length; i++)
							strb.append("/").append(URLEncoder.encode(strPathParticle[i], "utf-8").replace("+", "%20"));

						strbURL.append(strb.toString());

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

				// Body requests get no query string, so the fragment follows the path directly.
				if (ntModelLocal.getTag() != null)
					strbURL.append("#").append(ntModelLocal.getTag());

				url = new URL(strbURL.toString());

				// Lowercasing lets "HTTPS" match as well. Both casts end up in the same
				// HttpURLConnection variable.
				if (url.getProtocol().toLowerCase().equals("https")) {
					con = (HttpsURLConnection) url.openConnection();
					
					setCookie(con);
					
				} else {
					con = (HttpURLConnection) url.openConnection();
					setCookie(con);
					
				}

				// JSON encoding always sends a JSON Content-Type. Any other encoding sends the
				// urlencoded type unless a multipart list is present, and then the caller's
				// headers must supply the multipart Content-Type, including its boundary.
				switch (ntModelLocal.getParamEncodeing()) {
					case JSON :
						con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					break;
					
					default :
						if (ntModelLocal.getMultipartParam() == null)
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						else
							isMultipartRequest = true;
					break;
				}

				con.setDoInput(true); // 응답 수신용 설정
				con.setDoOutput(true); // 요청 전송용 설정

				// Only the connect phase is limited to 30000 ms; no read timeout is set here.
				con.setConnectTimeout(30 * 1000); // timeout 설정

				con.setUseCaches(false); // 캐쉬제거

				// The enum's toString must be a method name that HttpURLConnection accepts,
				// otherwise setRequestMethod throws and the request ends as "none".
				con.setRequestMethod(ntModelLocal.getHttpMethod().toString());

				String strBoundary = null;
				Map<String, String> mapHttpHeaders = ntModelLocal.getHttpHeaders();
				if (mapHttpHeaders != null) {
					Set<String> httpHeaderKey = mapHttpHeaders.keySet();
					
					
					// Caller headers are applied after the default Content-Type, so a
					// caller-supplied Content-Type replaces it.
					for (String key : httpHeaderKey) {
						con.setRequestProperty(key, mapHttpHeaders.get(key));

						 // multipart 요청이면 Content-Type 헤더에서 boundary 값을 얻는다
						 if (key.equals("Content-Type")){
							 String strValue = mapHttpHeaders.get(key);
							 if (strValue.indexOf("multipart/form-data;") != -1){
								 // The boundary is everything after "boundary=":
								 // "multipart/form-data; boundary=XyZ" gives "XyZ". Surrounding
								 // quotes are not removed.
								 strBoundary = strValue.substring( strValue.indexOf( "boundary=" ) + "boundary=".length(), strValue.length() );
							 }
						 }
					}
				}

				// Every part map needs "name". A file part carries "filename" plus an InputStream
				// under "stream"; any other part needs "value", written as its toString.
				if (isMultipartRequest) {
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
					List<Map<String,Object>> listMultipartData = ntModelLocal.getMultipartParam();
					for( Map<String, Object> mapFormData : listMultipartData ){ 
						String strName = mapFormData.get("name").toString();
						
						if (mapFormData.containsKey("filename")){
							String strFileName = mapFormData.get("filename").toString();
							InputStream inputStream = (InputStream)mapFormData.get("stream");
							// The MIME type is guessed from the file name's extension, and
							// application/octet-stream is used when the extension is unknown.
							String strExtention = MimeTypeMap.getFileExtensionFromUrl(strFileName);
							String strMimeType = mime.getMimeTypeFromExtension(strExtention);
							if (strMimeType == null) strMimeType = "application/octet-stream";
							// writeBytes keeps only the low byte of each char, so only ASCII-safe
							// lines use it. The disposition lines, which hold caller names, are
							// encoded as UTF-8 instead.
							outputStream.writeBytes( "--" + strBoundary +"\r\n" ) ;
							outputStream.write( ("Content-Disposition: form-data; name=\"" + strName + "\"; filename=\"" + strFileName + "\"" + "\r\n").getBytes("utf-8") ) ;
							outputStream.writeBytes( "Content-Type: " + strMimeType + "\r\n");
							outputStream.writeBytes("\r\n");
							
							
							byte[] cBuffer = new byte[256];
							int intReadCount = 0;
							// Copies the part in 256-byte chunks until read returns -1.
							while( ( intReadCount = inputStream.read(cBuffer) ) > 0 ){
								outputStream.write(cBuffer, 0, intReadCount);
							}
							outputStream.writeBytes("\r\n");
						} else {
							String strValue = mapFormData.get("value").toString();
							
							outputStream.writeBytes( "--" + strBoundary +"\r\n" ) ;
							outputStream.write( ("Content-Disposition: form-data; name=\"" + strName + "\"" + "\r\n").getBytes("utf-8") ) ;
							outputStream.writeBytes( "\r\n" ) ;
							outputStream.write( strValue.getBytes("utf-8") ) ;
							outputStream.writeBytes("\r\n");
						}
						
						
					}
	 	 			// The closing delimiter "--boundary--" marks the end of the multipart body.
	 	 			outputStream.writeBytes( "--" + strBoundary + "--" +"\r\n" ) ;
					outputStream.flush();
					outputStream.close();
				} else {
					// OutputStreamWriter uses the platform default charset, so getEncodedParam is
					// expected to be already encoded as URL-safe or JSON text.
					OutputStreamWriter request = new OutputStreamWriter(con.getOutputStream());
					String strParam = ntModelLocal.getEncodedParam();
					if (strParam != null)
						request.write(ntModelLocal.getEncodedParam());

					request.flush();
					request.close();
				}

			} else {

				// Builds the URL the same way as the body branch, then adds a query string.
				strbURL = new StringBuilder();
				if (ntModelLocal.getHost() != null)
					strbURL.append(ntModelLocal.getHost());
				else
					strbURL.append(ntModelLocal.getURL());

				// Path 처리
				if (ntModelLocal.getPath() != null) {
					String strPathParticle[] = ntModelLocal.getPath().split("/");
					StringBuilder strb = new StringBuilder();
					try {
						for (int i = 0; i < strPathParticle.length; i++)
							strb.append("/").append(URLEncoder.encode(strPathParticle[i], "utf-8").replace("+", "%20"));

						strbURL.append(strb.toString());

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// 쿼리스트링 처리
				String strParams = ntModelLocal.getEncodedParam();
				// "?" is added only when parameters exist, so a null from getEncodedParam leaves
				// the URL without a query.
				if (strParams != null)
					strbURL.append("?").append(strParams);

				if (ntModelLocal.getTag() != null)
					strbURL.append("#").append(ntModelLocal.getTag());

				url = new URL(strbURL.toString());
				// A plain cast works for https too, because HttpsURLConnection extends
				// HttpURLConnection.
				con = (HttpURLConnection) url.openConnection();
				setCookie(con);
				con.setDoInput(true); // 응답 수신용 설정

				con.setConnectTimeout(30 * 1000); // timeout 설정

				con.setUseCaches(false); // 캐쉬제거

				con.setRequestMethod(ntModelLocal.getHttpMethod().toString());
			}

			// The first getResponseCode call sends the request and reads the status; the later
			// calls in this method reuse that value.
			Log.d("resCode", con.getResponseCode()+"");

			// Integer division groups codes by class, so 204 / 100 = 2 takes the success path.
			if (con.getResponseCode() / 100 == 2) {
				// Cookies are stored only for 2xx responses and only when the model asks for them.
				if (ntModelLocal.getGettableCookie()) {
					getCookie(con);
				}
				
				// "text/plain" is used when the response has no Content-Type. A single-part value
				// is taken without trimming.
				String strContentType = "text/plain";
				String strCharset = ntModelLocal.getForceResponseCharset();
				String arrSeparatedContentType[] = null;
				if (con.getContentType() != null) {
					arrSeparatedContentType = con.getContentType().split(";");
				}

				if (arrSeparatedContentType != null) {
					if (arrSeparatedContentType.length == 1) {
						strContentType = arrSeparatedContentType[0];
					}
					else {
						strContentType = arrSeparatedContentType[0].trim();
						
						if (strCharset == null && arrSeparatedContentType[1].trim().startsWith("charset=")) {
							// A forced charset from the model wins. Otherwise a charset given as the
							// first parameter after the media type is taken, minus its first 8
							// characters: "text/html; charset=UTF-8" gives "UTF-8".
							strCharset = arrSeparatedContentType[1].trim().substring("charset=".length());
						}
					}
				}
				
				// ISO-8859-1 is the fallback when the model forces no charset and the header names
				// none.
				if (strCharset == null) strCharset = "ISO-8859-1";

				// This branch needs "attachment" and "filename" in Content-Disposition. Without a
				// download path it writes nothing and sets no type, so the result later becomes
				// "none", RN0009.
				if (con.getHeaderFields().containsKey("Content-Disposition") && con.getHeaderField("Content-Disposition").indexOf("attachment") != -1
						&& con.getHeaderField("Content-Disposition").indexOf("filename") != -1) {
					// 파일 다운로드 하는 경우
					String strFilePath = ntModelLocal.getDownloadFilePath();
					if (strFilePath != null) {
						String strFileName = ntModelLocal.getDownloadFileName();
						if (strFileName == null) {
							String strDisposition = con.getHeaderField("Content-Disposition");
							int intStart = 0;
							// The name is what follows "filename=", without its quotes. Only a
							// name taken from the header goes through the directory check; a
							// name from getDownloadFileName is used as given.
							intStart = con.getHeaderField("Content-Disposition").indexOf("filename");
							// For `attachment; filename="a b.pdf"`, the search finds "filename",
							// moves past the next "=", and then trimming and stripping quotes give
							// "a b.pdf".
							intStart = strDisposition.indexOf("=", intStart) + 1;
							strFileName = strDisposition.substring(intStart).trim().replace("\"", "");
							if (!isInsideDirectory(new File(strFilePath + "/"), new File(strFilePath + "/" + strFileName))) {
								throw new IOException("Invalid file name: " + strFileName);
							}
						}

						// Unlike the branch below, this joins path and name with "/" and does not
						// create the directory.
						File file = new File(strFilePath + "/" + strFileName);

						InputStream is = con.getInputStream();

						FileOutputStream fos = new FileOutputStream(file);

						byte[] cBuffer = new byte[256];

						int intReadCount = 0;

						while ((intReadCount = is.read(cBuffer)) > 0) {
							fos.write(cBuffer, 0, intReadCount);
						}

						fos.flush();
						fos.close();

						is.close();

						ntModelLocal.getResult().put("type", "success");
						ntModelLocal.getResult().put("data", file.getAbsolutePath());
					}

				} else if (ntModelLocal.getDownloadFilePath() != null) {
					String strFilePath = ntModelLocal.getDownloadFilePath();
					String strFileName = ntModelLocal.getDownloadFileName();

					if (strFileName == null)
						strFileName = "noname.tmp";

					File dir = new File(strFilePath);
					if (!dir.exists())
						dir.mkdir();

					File file = new File(strFilePath + File.separator + strFileName);

					InputStream is = con.getInputStream();

					FileOutputStream fos = new FileOutputStream(file);

					byte[] cBuffer = new byte[256];

					int intReadCount = 0;

					while ((intReadCount = is.read(cBuffer)) > 0) {
						fos.write(cBuffer, 0, intReadCount);
					}

					fos.flush();
					fos.close();

					is.close();

					ntModelLocal.getResult().put("type", "success");
					ntModelLocal.getResult().put("data", file.getAbsolutePath());

				} else {
					// 받은 데이터 반환
					Object obj = null;
					ICabParser parser = null;
					 // Unless the model asks for the raw stream, the whole body is first read as
					 // text in strCharset.
					 if (ntModelLocal.getParserSourceType() != CabParserSourceType.INTPUT_STREAM) {
						 StringBuilder strBuilderBody = new StringBuilder();
						 InputStreamReader isr = new InputStreamReader(con.getInputStream(), strCharset);
						 char[] cBuffer = new char[256];
						 int intReadCount = 0;
						 
						 while ((intReadCount = isr.read(cBuffer)) > 0) {
							 strBuilderBody.append(cBuffer, 0, intReadCount);
						 }
						 
						 isr.close();
						 // A model parser always wins. Otherwise the media type must equal
						 // "application/json" or "application/xml" exactly; any other type, such
						 // as "text/xml", is returned as the plain string.
						 parser = ntModelLocal.getParser();
						 
						 if (parser == null) {
							 if (strContentType.equals("application/json")) {
								 parser = new CabParserTypeJSON();
								 obj = parser.excute(strBuilderBody.toString());
							 } else if (strContentType.equals("application/xml")) {
								 parser = new CabParserTypeXML();
								 obj = parser.excute(strBuilderBody.toString());
							 } else {
								 // 기본: 문자열 그대로 반환
								 obj = strBuilderBody.toString();
							 }
						 }
						 else
							 obj = parser.excute(strBuilderBody.toString());
	
						 // A null parse result becomes fail RN0002. The body is kept under "raw",
						 // as "" when empty, so the caller can inspect it.
						 if (obj != null) {
							 ntModelLocal.getResult().put("type", "success");
							 ntModelLocal.getResult().put("data", obj);
						 } else {
							 // Object 변환 결과가 NULL인 경우
							 Map<String, Object> data = new HashMap<String, Object>();
							 data.put("msg", "서버로부터 받은 정보가 정확하지 않습니다.");
							 data.put("code", "RN0002");
							 data.put("succ", false);
							 
							 if (strBuilderBody.length() > 0) {
								 data.put("raw", strBuilderBody.toString());
							 }
							 else {
								 data.put("raw", "");
							 }
							 
							 ntModelLocal.getResult().put("type", "fail");
							 ntModelLocal.getResult().put("data", data);
						 }
					 } else {
						 // In stream mode the parser reads the live response stream itself.
						 // Without a parser the stream is closed, obj stays null, and the failure
						 // below becomes RN0013.
						 parser = ntModelLocal.getParser();
						 if (parser != null) {
							 obj = parser.excute(con.getInputStream());
						 }
						 else {
							 // 파서가 설정되지 않았을 경우...
							 Log.e("cab_network", "적절한 parser가 설정되지 않았습니다.");
							 con.getInputStream().close();
						 }
						 
						 
						 if (obj != null) {
							 ntModelLocal.getResult().put("type", "success");
							 ntModelLocal.getResult().put("data", obj);
						 } else {
							 // Object 변환 결과가 NULL인 경우
							 Map<String, Object> data = new HashMap<String, Object>();
							 data.put("msg", "서버로부터 받은 정보가 정확하지 않습니다.");
							 data.put("code", "RN0012");
							 data.put("succ", false);
							 
							 if (parser == null) {
								 data.put("msg", "적절한 input stream parser가 설정되지 않았습니다.");
								 data.put("code", "RN0013");
							 }
							 
							 ntModelLocal.getResult().put("type", "fail");
							 ntModelLocal.getResult().put("data", data);

						 }
						 
						 
					 }
				}

			} else if (con.getResponseCode()/100 == 3) {
				// 3xx reaches here when HttpURLConnection does not follow a redirect itself, for
				// example one that switches between http and https.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("msg", "리다이렉트 반환합니다.");
				data.put("code", "RN9300");
				data.put("statusCode", con.getResponseCode() + "");
				data.put("succ", false);

				ntModelLocal.getResult().put("type", "fail");
				ntModelLocal.getResult().put("data", data);
			} else if (con.getResponseCode() / 100 == 4) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("msg", "요청이 올바르지 않습니다.");
				data.put("code", "RN9400");
				data.put("statusCode", con.getResponseCode() + "");
				data.put("succ", false);

				ntModelLocal.getResult().put("type", "fail");
				ntModelLocal.getResult().put("data", data);
			} else {
				// Every remaining code, including 5xx and 1xx, is reported as RN9500.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("msg", "서버에 문제가 있습니다.");
				data.put("code", "RN9500");
				data.put("statusCode", con.getResponseCode() + "");
				data.put("succ", false);

				ntModelLocal.getResult().put("type", "fail");
				ntModelLocal.getResult().put("data", data);
			}

		} catch (UnknownHostException e) {
			// Network failures are marked "serverError" here and turned into fail RN0001 after the
			// try block.
			ntModelLocal.getResult().put("type", "serverError");
			e.printStackTrace();
		} catch (ConnectException e) {
			ntModelLocal.getResult().put("type", "serverError");
			e.printStackTrace();
		} catch (SocketException e) {
			ntModelLocal.getResult().put("type", "serverError");
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			ntModelLocal.getResult().put("type", "serverError");
			e.printStackTrace();
		} catch (Exception e) {
			
			// Any other failure, such as a rejected file name, a malformed URL or a parser
			// exception, keeps whatever type was already set, or none, which becomes RN0009 below.
			e.printStackTrace();
		}
		
		// This guarantees a "type" value, so the equals checks below always have a string to
		// compare.
		if (!ntModelLocal.getResult().containsKey("type")) {
			ntModelLocal.getResult().put("type", "none");
		}

		if (ntModelLocal.getResult().get("type").equals("serverError")) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("msg", "네트워크가 불안정합니다.\n네트워크 상태를 확인 후 다시 시도해 주시길 바랍니다.");
			data.put("code", "RN0001");
			data.put("succ", false);

			ntModelLocal.getResult().put("type", "fail");
			ntModelLocal.getResult().put("data", data);
		} else if (ntModelLocal.getResult().get("type").equals("none")) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("msg", "알 수 없는 오류입니다.");
			data.put("code", "RN0009");
			data.put("succ", false);

			ntModelLocal.getResult().put("type", "fail");
			ntModelLocal.getResult().put("data", data);
		}

		// The filter runs last, and the map it returns replaces the whole result, including any
		// fail data built above.
		if (ntModelLocal.getReceiveDataFilter() != null) {
			HashMap<String, Object> objRet = ntModelLocal.getReceiveDataFilter().correctRecieveData(ntModelLocal.getResult());
			ntModelLocal.setResult(objRet);
		}

		return ntModelLocal;

	}

	/**
	 * Runs on the main thread after doInBackground and passes the finished model as the message
	 * object to its completion Handler.
	 */
	protected void onPostExecute(ICabTaskModel result) {
		Message message = null;
		
		message = result.getCompleteHandler().obtainMessage();
		message.obj = result;
		result.getCompleteHandler().sendMessage(message);
	}

	/**
	 * Holds no state; each run works only on the model passed to execute.
	 */
	public CabTask() {
	}
}
