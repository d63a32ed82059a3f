package cn.zh.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The one list of HTTP listeners, shared by the HTTP client (success) and every IResponseError (error).
public class RequestInstance 
{
	private static final List<IHttpRequest> m_listListener = new CopyOnWriteArrayList<IHttpRequest>();
	
	public static List<IHttpRequest> getInstance()
	{
		return m_listListener;
	}
}
