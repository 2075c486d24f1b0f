package jni.manager;

/**
 * A native handle as a byte array: the query handle, or the result data of callback_result_fn.
 */
public class GnsdkHandle {
	/**
	 * Null until a native call such as gnsdk_acr_query_create sets it.
	 */
	public byte[] handle;
}
