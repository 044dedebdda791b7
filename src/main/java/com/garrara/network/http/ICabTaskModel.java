package com.garrara.network.http;

import android.os.Handler;

import com.garrara.parser.ICabParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Setters return the model so calls can be chained.
 */
public interface ICabTaskModel {

	/** base map */
	public ICabTaskModel setCommon(HashMap<String, Object> comm);
	public HashMap<String, Object> getCommon();
	public ICabTaskModel setCommon(String key, Object value);

	/** send parameters */
	public ICabTaskModel setParam(Map<String, Object> param);
	public Map<String, Object> getParam();
	public ICabTaskModel setParam(String param,Object value );

	/** HTTP Headers */
	public ICabTaskModel setHttpHeader(String name, String value);
	public String getHttpHeader(String name);
	public Map<String, String> getHttpHeaders();
	
	/** MULTIPART params */
	public ICabTaskModel setMultipartParam(String name, String value);
	public ICabTaskModel addMultipartParam(String name, String value);
	public ICabTaskModel addMultipartParam(String name, File file);
	public ICabTaskModel setMultipartParam(String name, File file);
	public ICabTaskModel addMultipartParam(String name, String fileName, InputStream stream);
	public ICabTaskModel setMultipartParam(String name, String fileName, InputStream stream);
	public List<Map<String, Object>> getMultipartParam();

	/** 사용자가 별도로 지정한 정보 */
	public ICabTaskModel setUserInfo(Object tag );
	public Object getUserInfo();
	/** 사용자가 별도로 지정한 정보를 Map형식으로 추가 */
	public ICabTaskModel setUserInfo(String key, Object value);
	/**
	 * Returns null when the user info is not a Map.
	 */
	public Object getUserInfo(String key);

	/** 받은 데이터를 실제 사용될때 파싱을 해야하는 시점에서 데이터들을 다시 새롭게 가공 해야 할 경우가 있는데
	 * 이때 해당 작업을 해주기위한 interface */
	public ICabReceiveDataFilter getReceiveDataFilter();
	public ICabTaskModel setReceiveDataFilter(ICabReceiveDataFilter filter);

	/** 리턴 값을 public하게 바꾸어서 사용할수 있도록한다 */
	public void setResult(HashMap<String, Object> result);
	public HashMap<String, Object> getResult();

	/** parser Class 설정 */
	public ICabTaskModel setParserClass(Class<? extends ICabParser> parser);
	public Class<? extends ICabParser> getParserClass();
	/** parser instance를 설정한다. */
	public ICabTaskModel setParser(ICabParser parser);
	/**
	 * A set instance wins over the class. A class needs a public no-arg constructor, otherwise the
	 * result is null.
	 */
	public ICabParser getParser();

	/** parse 결과값을 받을 곳   */
	public void setCompleteHandler(Handler handler);
	public Handler getCompleteHandler();

	public ICabTaskModel setURL(String url);
	public String getURL();
	public ICabTaskModel setHost(String url);
	public String getHost();
	public ICabTaskModel addPath(String path);
	public ICabTaskModel addPath(String path1,String path2);
	/**
	 * Appends key/value pairs in map order after the existing path.
	 */
	public ICabTaskModel appPath(LinkedHashMap<String, String > pathmap);
	public String getPath();
	public ICabTaskModel setTag(String msg);
	public String getTag();
	public ICabTaskModel setHttpMethod(CabHttpMethod httpmethod );
	public CabHttpMethod getHttpMethod();
	/** 파라미터 encode형태. (QUERY_STRING or JSON) */
	public ICabTaskModel setParamEncoding(CabEncodingType encoding);
	public CabEncodingType getParamEncodeing();
	/**
	 * Null for empty parameters. Otherwise the parameters are encoded as set by setParamEncoding.
	 */
	public String getEncodedParam();
	
	/** 
	 * 응답 결과로 받은 데이터를 char 셋 지정이 안되어 있는 경우 force로 사용하는 charset 형태 지정
	 * */
	public ICabTaskModel setForceResponseCharset( String charset );
	public String getForceResponseCharset();
	
	/**
	 * 다운로드 파일을 저장할 경로.
	 * */
	public ICabTaskModel setDownloadFilePath(String filePath);
	/** 
	 * 다운로드 파일명. 
	 * */
	public ICabTaskModel setDownloadFileName(String fileName);
	public String getDownloadFilePath();
	public String getDownloadFileName();

	/** 쿠키 설정 */
	public ICabTaskModel setGettableCookie(boolean getable); 
	public boolean getGettableCookie();
	
	/** 파싱하기 위해 사용될 stream 종류 */
	public ICabTaskModel setParserSourceType(CabParserSourceType type);
	public CabParserSourceType getParserSourceType();
	
}
