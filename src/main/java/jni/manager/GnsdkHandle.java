package jni.manager;

/**
 * A native handle passed as a byte array: the query handle that gnsdk_acr_query_create returns,
 * or the result data that callback_result_fn delivers.
 */
public class GnsdkHandle {
	public byte[] handle;
}
