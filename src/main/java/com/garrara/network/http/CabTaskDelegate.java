/*
 * Builds request models that default to GET, query-string parameters and string parser sources,
 * and passes finished models to the shared queue manager. sendRequest stamps a millisecond
 * timestamp into the common map and attaches the completion handler. When multipart entries exist,
 * it also forces POST and a multipart Content-Type, and then queues the model.
 */
package com.garrara.network.http;

import android.os.Handler;

public class CabTaskDelegate implements ICabTaskDelegate {

	CabTaskQueueManager mManager = null;
	public CabTaskDelegate() {
		mManager= CabTaskQueueManager.getInstance();
	}

	@Override
	public ICabTaskModel getModelInstance() {
		ICabTaskModel ntModel = new CabTaskModel();
		ntModel.setHttpMethod(CabHttpMethod.GET).setParamEncoding(CabEncodingType.QUERY_STRING).
		setParserSourceType(CabParserSourceType.STRING);
		return ntModel;
	}

	public void sendRequest(ICabTaskModel ntModel, Handler completeHandler) {

		ntModel.getCommon().put("timestamp", ""+System.currentTimeMillis());

		ntModel.setCompleteHandler(completeHandler);

		if( ntModel.getMultipartParam() != null ){
			if ( !ntModel.getHttpMethod().equals(CabHttpMethod.POST)  ) {
				ntModel.setHttpMethod(CabHttpMethod.POST);
			}
			// A Content-Type the caller already set is left as it is.
			if (ntModel.getHttpHeader("Content-Type") == null) { 
				ntModel.setHttpHeader("Content-Type", "multipart/form-data; boundary=bOuNdArY");
			}

		}

		mManager.sendRequest(ntModel);
	}


}
