/*
 * Volley error listener that passes the error message to every IHttpRequest in the list obtained
 * from RequestInstance.getInstance at construction.
 */
package cn.zh.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Iterator;
import java.util.List;

public class IResponseError implements Response.ErrorListener 
{
	public List<IHttpRequest> m_listener;
	
	public  IResponseError() 
	{
		m_listener = RequestInstance.getInstance();
	}
	
	@Override
	public void onErrorResponse(VolleyError arg0) 
	{
		Iterator<IHttpRequest> iterator = m_listener.iterator();
		while(iterator.hasNext())
		{
			iterator.next().OnHttpRequestError(arg0.getMessage());
		}
	}
}
