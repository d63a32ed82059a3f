/*
 * Callback for HTTP request outcomes: an error message, or a JSON array.
 */
package cn.zh.app;

import org.json.JSONArray;

public interface IHttpRequest {
	public abstract void OnHttpRequestError(String error);
	public abstract  void OnHttpRequestSuccess(JSONArray jsonArray);
	
}
