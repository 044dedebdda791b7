/*
 * Uploads a set of file paths as the multipart fields of one request, and resends it while the
 * result is a fail and retries remain. setURL and the add and remove methods fill shared fields
 * that each try reads afresh. The public sendRequest starts the count from mRetryCount. Each reply
 * either recurses with one fewer retry or is passed on to the caller's handler as the message
 * object.
 */
package com.garrara.network.http;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the target files as one multipart request through CabTaskDelegate, and sends it again
 * while the result is "fail" and retries are left.
 */
public class CabFileTransferDelegate implements ICabFileTransferDelegate {

	private CabTaskDelegate mTaskDelegate = new CabTaskDelegate();

	private String mURL;

	private String mPath;

	/** 전송할 파일 경로. 추가된 순서대로 보낸다. */
	private List<String> mSendTargets = new ArrayList<String>();

	/**
	 * Zero means one try with no resend.
	 */
	private int mRetryCount = 0;

	public void setURL(String url, String path) {
		mURL = url;
		mPath = path;
	}

	public void addSendTaget(String TargetFilePath) {
		mSendTargets.add(TargetFilePath);
	}

	public void removeSendTaget(String TargetFilePath) {
		mSendTargets.remove(TargetFilePath);
	}

	public void setRetryCount(int count) {
		mRetryCount = count;
	}

	public void sendRequest(Handler completeHandler) {
		sendRequest(completeHandler, mRetryCount);
	}

	/**
	 * The model is built anew on each try, since the file streams of the last one are spent.
	 */
	private void sendRequest(final Handler completeHandler, final int intRetryLeft) {
		ICabTaskModel ntModel = mTaskDelegate.getModelInstance().setURL(mURL).addPath(mPath);
		for (String strTarget : mSendTargets) {
			File file = new File(strTarget);
			ntModel.addMultipartParam(file.getName(), file);
		}

		mTaskDelegate.sendRequest(ntModel, new Handler(completeHandler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ICabTaskModel ntResult = (ICabTaskModel) msg.obj;
				// With a count of 1, a first fail resends with 0 left, and whatever the second try
				// returns is delivered.
				if (ntResult.getResult().get("type").equals("fail") && intRetryLeft > 0) {
					sendRequest(completeHandler, intRetryLeft - 1);
				} else {
					Message message = completeHandler.obtainMessage();
					message.obj = ntResult;
					completeHandler.sendMessage(message);
				}
			}
		});
	}
}
