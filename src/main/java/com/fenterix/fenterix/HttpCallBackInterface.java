package com.fenterix.fenterix;

/**
 * Answer of an HttpManger request, delivered on the thread that created HttpManger.
 */
public interface HttpCallBackInterface {
	void onSuccess(String result);

	/**
	 * The tests get an empty errorID for a 404, a refused connection and a cut body.
	 */
	void onFailure(String errorID);
}
