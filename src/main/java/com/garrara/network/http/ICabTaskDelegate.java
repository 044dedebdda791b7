package com.garrara.network.http;

import android.os.Handler;

/**
 * 네트워크 테스크 생성 인터페이스
 * 서버에 접속하는 Task를 생성하는 인터페이스이다.
 * */

public interface ICabTaskDelegate {

	/** task instance를 얻는다.
	 * 	<br><T>GET</T> Method로 Query String Type이 기본 값이다.
	 * 
	 * */
	public ICabTaskModel getModelInstance();
	/**
	 * Sends the model. The result is delivered to the given handler.
	 */
	public void sendRequest(ICabTaskModel ntModel, Handler completeHandler);
}
