/*
 * Holds everything one HTTP request needs and, later, its result. A common map carries the URL,
 * host, path, tag and HTTP method, and a separate map carries request parameters. A list of small
 * maps carries multipart text fields and file streams, and other fields keep headers, user data,
 * parser, filter, completion handler, download target and flags. Setters return the model for
 * chaining, and several getters create empty containers on first use. getEncodedParam turns the
 * parameter map into a query string, JSON text or a single plain string, depending on the chosen
 * encoding type.
 */
package com.garrara.network.http;

import android.os.Handler;

import com.garrara.parser.ICabParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabTaskModel implements ICabTaskModel {

	/**
	 * Shared store read and written by the URL, host, path, tag and HTTP method accessors;
	 * CabTaskDelegate also adds a "timestamp" entry here, so replacing it through setCommon drops
	 * all of these at once.
	 */
	private HashMap<String, Object> mCommon;

	/**
	 * Values may be nested maps or lists, which getEncodedParam expands recursively.
	 */
	private Map<String, Object> mParam;

	/**	MultipartForm. Post로 데이터를 전송해야할 경우 MultipartForm으로 생성한다. */
	private List<Map<String, Object>> mMultiParam;

	private String mForceResponseCharset;

	/**
	 * Either any object the caller sets or, once the keyed setter is used, a string-keyed map; the
	 * keyed getter treats any non-map value as absent.
	 */
	private Object mUserInfo;

	/** 실제 응답 결과가 들어가게된다. */
	private HashMap<String, Object> mResult;

	/** parser를 class형으로 갖고 있어, 어느 시점에서든 결과값을 해석할 수 있는 형태로 가지고 있을수있도록 한다.
	 *  해당 방법은 task를 보내고 결과가 도달했을때 결과값에 대한 데이터를 가지고 있고, 이 데이터를 여러번 parsing하여 사용될 수 있게한다.*/
	private Class<? extends ICabParser> mParserClass;

	/** parser를 instance로 갖고 있어 task를 보내고 결과가 도달했을때 완성된 결과 데이터를 받아올수 있다. */
	private ICabParser mParser;

	/** 받은 데이터를 실제 사용될때 파싱을 해야하는 시점에서 데이터들을 다시 새롭게 가공 해야 할 경우가 있는데
	 * 이때 해당 작업을 해주기위한 interface */
	private	ICabReceiveDataFilter mReceiveDataFilter;

	/** 파라미터 encode형태. (QUERY_STRING or JSON) */
	private CabEncodingType	mParameterEncodingType;

	/** 완료 핸들러 */
	private Handler mHandler;

	/** 다운로드시 저장할  */
	private String mDownloadFilePath;
	private String mDownloadFileName;

	/** 쿠키 저장 유무. true면 저장한다. */
	private boolean mGettableCookie = true;

	/** Parser 형태 */
	private CabParserSourceType mParserSourceType = CabParserSourceType.STRING;

	/** HTTP Header List */
	private Map<String, String> mHttpHeader;



	/**
	 * Every field starts null except the cookie flag (true) and the parser source type (STRING);
	 * the encoding type stays null until setParamEncoding is called.
	 */
	public CabTaskModel() { }
	/** 리턴 값을 public하게 바꾸어서 사용할수 있도록한다 */
	public HashMap<String, Object> getResult() {
		// Created on first read so callers can put entries into the returned map directly.
		if( this.mResult == null) {
			this.mResult = new HashMap<String, Object>();
		}
		return mResult;
	}
	public void setResult(HashMap<String, Object> result) {
		this.mResult = result;
	}

	/**  base map */
	public ICabTaskModel setCommon(HashMap<String, Object> comm) {
		// Passing null makes the next getCommon call start over with a fresh empty map.
		this.mCommon = comm;

		return this;
	}
	public HashMap<String, Object> getCommon() {
		if( mCommon == null) 
			mCommon = new HashMap<String, Object>();
		return mCommon;
	}
	public ICabTaskModel setCommon(String key, Object value) {
		getCommon().put(key, value);
		return this;
	}

	public ICabTaskModel setParam(Map<String, Object> param) {
		this.mParam = param;

		return this;
	}
	public Map<String, Object> getParam() {
		if( mParam == null)  {
			mParam = new HashMap<String, Object>();
		}
		return mParam;
	}
	public ICabTaskModel setParam(String param,Object value ) {
		getParam().put(param, value);
		return this;
	}

	/** Header 설정 */
	@SuppressWarnings("unchecked")
	public ICabTaskModel setHttpHeader(String name, String value) {
		if (mHttpHeader == null) {
			mHttpHeader = new HashMap<String, String>();
		}
		mHttpHeader.put(name, value);
		return this;
	}
	public String getHttpHeader(String name) {
		if (mHttpHeader != null && mHttpHeader.containsKey(name)) {
			return mHttpHeader.get(name);
		}
		return null;
	}
	/**
	 * Returns null, not an empty map, until setHttpHeader has been called once.
	 */
	public Map<String, String> getHttpHeaders() {
		return mHttpHeader;
	}

	/**
	 * Appends without touching earlier entries, so one name may appear several times; each text
	 * entry is a map with "name" and "value" keys.
	 */
	public ICabTaskModel addMultipartParam(String name, String value) {
		if (mMultiParam == null) {
			mMultiParam = new ArrayList<Map<String,Object>>();
		}

		Map<String, Object> mapFormData = new HashMap<String, Object>();
		mapFormData.put("name", name);
		mapFormData.put("value", value);

		mMultiParam.add(mapFormData);
		
		return this;
	}
	
	/**
	 * Removes every existing entry with this name, text or file alike, then appends one text
	 * entry, so the field ends up once, at the end of the list.
	 */
	public ICabTaskModel setMultipartParam(String name, String value) {
		if (mMultiParam != null) {
			Iterator<Map<String, Object>> iterator = mMultiParam.iterator();
			while (iterator.hasNext()) {
				if ( iterator.next().get("name").equals(name)) {
					iterator.remove();
				}
			}
		}
		
		if ( mMultiParam == null )  { mMultiParam = new ArrayList<Map<String,Object>>(); }

		Map<String, Object> mapFormData = new HashMap<String, Object>();
		mapFormData.put("name", name);
		mapFormData.put("value", value);

		mMultiParam.add(mapFormData);

		return this;
	}
	
	/**
	 * Keeps only the text after the last '/' of the absolute path as the filename, so
	 * /sdcard/a/photo.jpg gives photo.jpg. If the file cannot be opened, the stack trace is
	 * printed and the entry is still added with a null stream.
	 */
	public ICabTaskModel addMultipartParam(String name, File file) {
		if (mMultiParam == null) {
			mMultiParam = new ArrayList<Map<String,Object>>();
		}
		
		String strFilename = null;
		strFilename = file.getAbsolutePath();
		strFilename = strFilename.substring( strFilename.lastIndexOf('/') + 1);
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		addMultipartParam(name, strFilename, inputStream);
		
		return this;
	}
	
	public ICabTaskModel setMultipartParam(String name, File file) {
		if (mMultiParam != null) {
			Iterator<Map<String, Object>> iterator = mMultiParam.iterator();
			while (iterator.hasNext()) {
				if ( iterator.next().get("name").equals(name)) {
					iterator.remove();
				}
			}
		}
		
		if ( mMultiParam == null )  { mMultiParam = new ArrayList<Map<String,Object>>(); }

		String strFilename = null;
		strFilename = file.getAbsolutePath();
		strFilename = strFilename.substring( strFilename.lastIndexOf('/') + 1);
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// The stream overload repeats the removal, which finds nothing left, and then appends the
		// entry.
		setMultipartParam(name, strFilename, inputStream);
		
		return this;
	}

	/**
	 * File entries hold "name", "filename" and "stream" keys and no "value" key.
	 */
	public ICabTaskModel addMultipartParam( String name, String filename, InputStream stream) {
		if (mMultiParam == null) {
			mMultiParam = new ArrayList<Map<String,Object>>();
		}

		Map<String, Object> mapFormData = new HashMap<String, Object>();
		mapFormData.put("name", name);
		mapFormData.put("filename", filename);
		mapFormData.put("stream", stream);

		mMultiParam.add(mapFormData);

		return this;
	}
	
	public ICabTaskModel setMultipartParam( String name, String filename, InputStream stream) {
		if (mMultiParam != null) {
			Iterator<Map<String, Object>> iterator = mMultiParam.iterator();
			while (iterator.hasNext()) {
				if ( iterator.next().get("name").equals(name)) {
					iterator.remove();
				}
			}
		}

		if ( mMultiParam == null )  { mMultiParam = new ArrayList<Map<String,Object>>(); }
		Map<String, Object> mapFormData =  new HashMap<String, Object>();
		mapFormData.put("name", name);
		mapFormData.put("filename", filename);
		mapFormData.put("stream", stream);

		mMultiParam.add(mapFormData);

		return this;
	}

	/**
	 * Stays null until a multipart entry is added; CabTaskDelegate uses a non-null list to switch
	 * the request to a multipart POST.
	 */
	public List<Map<String, Object>> getMultipartParam() {
		return mMultiParam;
	} 

	/** 사용자가 별도로 지정한 정보 */
	public ICabTaskModel setUserInfo(Object tag ) {
		mUserInfo = tag;
		return this;
	}
	public Object getUserInfo() {
		return mUserInfo;
	}
	@SuppressWarnings("unchecked")
	public ICabTaskModel setUserInfo(String key, Object value) {
		// An earlier non-map value is replaced, not merged: setUserInfo("x") followed by
		// setUserInfo("k", 1) leaves only {k=1}.
		if( mUserInfo == null || ((mUserInfo instanceof Map<?, ?>) == false) ) {
			mUserInfo = new HashMap<String, Object>();
		}
		Map<String,Object> map = (Map<String,Object>)mUserInfo;
		map.put(key, value);
		return this;
	}
	@SuppressWarnings("unchecked")
	public Object getUserInfo(String key) { 
		if( mUserInfo == null || ((mUserInfo instanceof Map<?, ?>) == false) ) {
			return null;
		}
		Map<String,Object> map = (Map<String,Object>)mUserInfo;
		return map.get(key);
	}
	/** parser Class 설정 */
	public ICabTaskModel setParserClass(Class<? extends ICabParser> parserClass) {
		this.mParserClass = parserClass;
		return this;
	}
	public Class<? extends ICabParser> getParserClass() {
		return mParserClass;
	}
	/** parser instance 설정 */
	public ICabTaskModel setParser(ICabParser parser) {
		this.mParser = parser;
		return this;
	}
	/**
	 * Returns the instance set directly if there is one. Otherwise it builds a parser from the
	 * parser class and caches it, so later calls return the same object. A reflection failure is
	 * printed and null is returned, leaving the cache empty so the next call tries again; with
	 * neither set, the result is null.
	 */
	public ICabParser getParser() {
		if ( this.mParser != null) {
			return this.mParser;
		}
		if (mParserClass != null) {
			try {
				// getConstructor finds only a public no-argument constructor; a class without one
				// ends in NoSuchMethodException.
				Constructor<? extends ICabParser> cons =  mParserClass.getConstructor(new Class[]{});
				mParser = cons.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			return mParser;
		}
		return null;

	}

	/** 받은 데이터를 실제 파싱이 이루어 지는 시점에서 파라미터들에 대해서 처리 해줄수 있도록 필터 class추가 */
	public ICabTaskModel setReceiveDataFilter(ICabReceiveDataFilter filter) {
		mReceiveDataFilter = filter;
		return this;
	}
	public ICabReceiveDataFilter getReceiveDataFilter(){
		return this.mReceiveDataFilter;
	}

	public void setCompleteHandler(Handler handler) {
		mHandler = handler;
	}
	public Handler getCompleteHandler() { return mHandler; }

	/////////////////////////////////////////////////////////////////////////////
	/** base */
	public ICabTaskModel setURL(String url) {
		getCommon().put("URL", url);
		return this;
	}
	public String getURL() {
		if ( getCommon().containsKey("URL")) {
			return (String) getCommon().get("URL") ;
		}
		return null;
	}
	public ICabTaskModel setHost(String host) {
		getCommon().put("host", host);
		return this;
	}
	public String getHost() {
		String strHost = null;
		if ( getCommon().containsKey("host")) {
			strHost = (String) getCommon().get("host");
		}
		return strHost;
	}
	/**
	 * Joins segments with "/" and adds no leading slash, so addPath("a") followed by addPath("b")
	 * stores "a/b".
	 */
	public ICabTaskModel addPath(String path) {
		if (getCommon().containsKey("path")) {
			getCommon().put("path", getCommon().get("path") + "/"+ path);
		} else {
			getCommon().put("path", path);
		}
		return this;
	}
	/**
	 * Appends two segments at once: on an existing "v1", addPath("user","7") gives "v1/user/7".
	 */
	public ICabTaskModel addPath(String path1,String path2) {
		if (getCommon().containsKey("path")) {
			getCommon().put("path", getCommon().get("path") + "/"+ path1+"/"+ path2);
		} else {
			getCommon().put("path", path1+"/"+ path2);
		}
		return this;
	}
	/**
	 * Each key/value pair becomes two segments, in the map's insertion order; {a=1, b=2} on an
	 * empty path gives "a/1/b/2".
	 */
	public ICabTaskModel appPath(LinkedHashMap<String, String > pathmap) {
		for ( String key : pathmap.keySet() ) {
			addPath(key, pathmap.get(key));
		}
		return this;
	}
	public String getPath() {
		if ( getCommon().containsKey("path")) {
			return (String) getCommon().get("path");
		}
		return null;
	}
	public ICabTaskModel setTag(String tag) {
		getCommon().put("tag", tag);
		return this;
	}
	public String getTag() {
		if(getCommon().containsKey("tag") ) {
			return (String) getCommon().get("tag");
		}
		return null;
	}
	public ICabTaskModel setHttpMethod(CabHttpMethod httpmethod ) {
		getCommon().put("httpMethod", httpmethod);
		return this;
	}
	/**
	 * Null if no method has been set.
	 */
	public CabHttpMethod getHttpMethod() {
		return (CabHttpMethod) getCommon().get("httpMethod"); 
	}
	public ICabTaskModel setParamEncoding(CabEncodingType encoding) {
		this.mParameterEncodingType = encoding;
		return this;
	}
	public CabEncodingType getParamEncodeing() {
		return this.mParameterEncodingType;
	}
	public String getEncodedParam() {

		// A missing or empty parameter map returns null before the encoding type is examined; an
		// encoding failure is printed and also gives null.
		if ( mParam == null || mParam.size() == 0 ) return null;
		String strReturn = null;
		// The encoding type must be set whenever parameters exist, because switching on a null
		// enum throws NullPointerException.
		switch ( mParameterEncodingType) {
		case QUERY_STRING :
			try {
				strReturn =  getQueryString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case JSON :
			try {
				strReturn =  toJSON(mParam).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case PLAIN :
			// Uses only the first key in the map's iteration order and returns its value only if
			// it is a String, otherwise null; {body:"abc"} gives "abc".
			Object objParam = mParam.get( mParam.keySet().toArray()[0]);
			if ( objParam instanceof String ) {
				strReturn =  (String)objParam;
			}
		default :
			break;
		}

		return strReturn;
	}

	public ICabTaskModel setForceResponseCharset( String charset) {
		this.mForceResponseCharset = charset;
		return this;
	}
	public String getForceResponseCharset() {
		return this.mForceResponseCharset;
	}

	/**
	 * 다운로드 파일을 저장할 경로.
	 * */
	public ICabTaskModel setDownloadFilePath(String filePath) {
		this.mDownloadFilePath = filePath;
		return this;
	}
	/** 
	 * 다운로드 파일명. 
	 * */
	public ICabTaskModel setDownloadFileName(String filename) {
		this.mDownloadFileName = filename;
		return this;
	}

	public String getDownloadFilePath(){
		return this.mDownloadFilePath;
	}
	public String getDownloadFileName() {
		return this.mDownloadFileName;
	}

	/////////////////////////////////////////////////////
	private Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			Map<String, Object> map = (Map<String, Object>) object;
			for (Object key : map.keySet()) {
				json.put(key.toString(), toJSON(map.get(key)));
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : (Iterable) object) {
				json.put(toJSON(value));
			}
			return json;
		} else {
			return object;
		}
	}

	/** 쿼리 스트링으로 파라미터를 변환합니다. */
	private String getQueryString() throws UnsupportedEncodingException {

		String strReturn = "";
		Set<String> keys= mParam.keySet();
		boolean isFirst = true;
		for (String key : keys) {
			if (!isFirst) {
				strReturn += "&" + getObjectQueryString(key,mParam.get(key));
			} else {
				strReturn +=  getObjectQueryString(key,mParam.get(key));
				isFirst = false;
			}
		}
		return strReturn;
	}

	/**
	 * Only the value is URL-encoded in UTF-8; the name and brackets are not. For example, {m:{x:"y
	 * z"}, l:[1,2]} gives m[x]=y+z&l[]=1&l[]=2. A null value gives an empty one, such as n=.
	 */
	private String getObjectQueryString(String paramName, Object paramValue) throws UnsupportedEncodingException {
		String strReturn = "";

		// Only java.util.Map and List recurse; other collections and arrays fall to the leaf
		// branch and are encoded through toString.
		if (paramValue instanceof Map ) {
			strReturn += getMapQueryString(paramName, (Map<String, Object>)paramValue);
		} else if ( paramValue instanceof List ){
			strReturn += getListQueryString(paramName, (List<Object>)paramValue);
		} else {
			strReturn += paramName + "=" + URLEncoder.encode(paramValue == null ? "" : paramValue.toString(),"utf-8");
		}

		return strReturn;
	}

	/**
	 * Appends each key in brackets to the current name, so nesting stacks: a map under "m" that
	 * holds a map under "k" gives names such as m[k][x].
	 */
	private String getMapQueryString(String paramName, Map<String, Object> paramValue) throws UnsupportedEncodingException {
		String strReturn = "";

		Set<String> keys= paramValue.keySet();
		boolean isFirst = true;
		for (String key : keys) {
			if (!isFirst) {
				strReturn += "&" + getObjectQueryString(paramName+"["+key+"]",paramValue.get(key));
			} else {
				strReturn += getObjectQueryString(paramName+"["+key+"]",paramValue.get(key));
				isFirst = false;
			}
		}

		return strReturn;
	}

	/**
	 * Every element reuses the same "name[]" key, so list order is the only position information;
	 * an empty list yields an empty string.
	 */
	private String getListQueryString(String paramName, List<Object> paramValue ) throws UnsupportedEncodingException {
		String strReturn = "";

		for ( int i = 0; i < paramValue.size() ; i++) {
			Object object = paramValue.get(i);
			if ( i== 0 ) {
				strReturn += getObjectQueryString(paramName + "[]", object);
			} else {
				strReturn += "&"+ getObjectQueryString(paramName + "[]", object );
			}
		}

		return strReturn;
	}

	public ICabTaskModel setGettableCookie(boolean getable) {
		this.mGettableCookie = getable;
		return this;
	}

	/**
	 * True unless it has been set otherwise.
	 */
	public boolean getGettableCookie() {
		return this.mGettableCookie;
	}

	public ICabTaskModel setParserSourceType(CabParserSourceType type) {
		this.mParserSourceType = type;
		return this;
	}

	public CabParserSourceType getParserSourceType() {
		return this.mParserSourceType;
	}
}
