/*
 * Builds unqueued Volley GET requests from a configured base URL, and routes their replies. Each
 * endpoint method passes a path and alternating key/value arguments to Request. Request turns them
 * into a URL with Url and wraps it in a BodyJsonArrayRequest, with this object as the success
 * listener and a new IResponseError as the error listener. On success, each array element becomes
 * a CmdPacket for the IM client, and only then does the whole array go to the registered
 * IHttpRequest listeners. A failure in one element or one listener is logged and the rest still
 * run.
 */
package cn.zh.app;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

import java.net.URLEncoder;
import java.util.List;

// The HTTP client: builds the requests (GET <http_base><path>?<params>), the caller tags and queues them.
// A reply is a JSON array of packet strings; it goes to the IM client (state) and then to every IHttpRequest.
// A reply that is not an array (e.g. {"ret":"Empty"}) reaches the listeners as an error whose message is the body.
public class IResponseSuccess implements Response.Listener<JSONArray> 
{
	private static final String TAG = "IResponseSuccess";
	// message of an error that carries no body (no connection, time-out)
	public static final String NET_ERROR = "{\"ret\":\"neterror\"}";
	
	/**
	 * Used to read the http_base setting and to reach m_IMCImpl for each received packet.
	 */
	private MyApplication m_application;
	private List<IHttpRequest> m_listener;
	
	public IResponseSuccess(MyApplication application) 
	{
		m_application = application;
		// The list is taken from RequestInstance.getInstance() rather than created here, so Add
		// and Remove change that list itself.
		m_listener = RequestInstance.getInstance();
	}
	
	public void AddPacketNotifyListener(IHttpRequest listener)
	{
		// The contains check means a listener added twice is still notified once per reply; null
		// is ignored.
		if(listener != null && !m_listener.contains(listener))
			m_listener.add(listener);
	}
	
	public void RemovePacketNotifyListener(IHttpRequest listener)
	{
		// Removing a listener that was never added is a no-op.
		m_listener.remove(listener);
	}
	
	@Override
	public void onResponse(JSONArray jsonArray) 
	{
		// Elements are handled in reply order; one that cannot be read or whose handling throws is
		// logged with its index, and later elements are still processed.
		for(int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonArray.getString(i));
				// Packets reach the IM client before any listener sees the array, so listeners
				// observe state the packets have already updated.
				m_application.m_IMCImpl.OnHttpReceivedPacket(packet);
			}
			catch (Exception e)
			{
				Log.w(TAG, "reply element " + i + ": " + e);
			}
		}
		// Each listener gets the whole raw array, including elements that failed above, and a
		// throwing listener does not stop the others.
		for(IHttpRequest listener : m_listener)
		{
			try
			{
				listener.OnHttpRequestSuccess(jsonArray);
			}
			catch (Exception e)
			{
				Log.e(TAG, "listener " + listener, e);
			}
		}
	}
	
	// A JsonArrayRequest whose error message is the reply body when the body is not a JSON array,
	// and never null.
	public static class BodyJsonArrayRequest extends JsonArrayRequest
	{
		public BodyJsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener)
		{
			super(url, listener, errorListener);
			// With caching off, every request goes to the network and a reply is never served from
			// Volley's cache.
			setShouldCache(false);
		}
		
		@Override
		protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
		{
			String body;
			try
			{
				// The charset comes from the Content-Type header, falling back to utf-8 when none
				// is given.
				body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			}
			catch (Exception e)
			{
				// Only a body that cannot be decoded with that charset ends here, as a ParseError
				// with no body text.
				return Response.error(new ParseError(e));
			}
			try
			{
				return Response.success(new JSONArray(body), HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (Exception e)
			{
				// Any body that does not parse as an array, e.g. {"ret":"Empty"}, makes new
				// JSONArray throw, so listeners get a VolleyError whose message is exactly that
				// text.
				return Response.error(new VolleyError(body));
			}
		}
		
		@Override
		protected VolleyError parseNetworkError(VolleyError error)
		{
			// An error response with a non-empty body, such as an HTTP error page, yields that
			// body decoded as UTF-8 regardless of the header charset.
			if(error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
			{
				try
				{
					return new VolleyError(new String(error.networkResponse.data, "utf-8"));
				}
				catch (Exception e)
				{
				}
			}
			// Reached for errors without a body (time-out, no connection) and when decoding the
			// body fails.
			return new VolleyError(NET_ERROR);
		}
	}
	
	// <http_base><path>?k1=v1&k2=v2..., values URL-encoded as UTF-8
	private String Url(String path, Object... kv)
	{
		// No slash is inserted between base and path, so any separator must already be in the
		// configured base; a missing setting gives "" and the URL is just the path.
		StringBuilder sb = new StringBuilder(MyApplication.GetSetting(m_application, "http_base"));
		sb.append(path);
		// Arguments are read as pairs, so an odd trailing key is dropped: ("a", 1, "b") gives only
		// "?a=1", and no arguments give no '?'.
		for(int i = 0; i + 1 < kv.length; i += 2)
		{
			// Keys are appended as given; only values are encoded.
			sb.append(i == 0 ? '?' : '&').append(kv[i]).append('=');
			try
			{
				// A null value becomes an empty string, so the key is still sent ("k="); numbers
				// use String.valueOf, and "a b&c" encodes to "a+b%26c".
				sb.append(URLEncoder.encode(kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]), "UTF-8"));
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}
	
	private JsonArrayRequest Request(String path, Object... kv)
	{
		// The request is only built; the caller must add it to the queue for anything to be sent.
		return new BodyJsonArrayRequest(Url(path, kv), this, new IResponseError());
	}
	
	// news
	public JsonArrayRequest GetNewsList(int startRow, int rowCount, String type, String place, String department, 
			String province, String city, String industry, String field, String scale, String district, String topnews)
	{
		// Every filter key is always present, with an empty value when its argument is null.
		return Request("news/list", "startrow", startRow, "rowcount", rowCount, "type", type, "place", place,
				"department", department, "province", province, "city", city, "industry", industry, "field", field,
				"scale", scale, "district", district, "topnews", topnews);
	}
	
	public JsonArrayRequest GetTypeNewsList(int startRow, int rowCount, String newsType, String type, String place, 
			String department, String province, String city, String district)
	{
		return Request("news/typelist", "startrow", startRow, "rowcount", rowCount, "newstype", newsType, "type", type,
				"place", place, "department", department, "province", province, "city", city, "district", district);
	}
	
	public JsonArrayRequest GetNews(long newsId)
	{
		// A long id is written in decimal, e.g. 42 gives "newsid=42".
		return Request("news/view", "newsid", newsId);
	}
	
	public JsonArrayRequest SearchNews(String key, int startRow, int rowCount)
	{
		return Request("news/search", "key", key, "startrow", startRow, "rowcount", rowCount);
	}
	
	public JsonArrayRequest GetNewsComment(long webNewsId, int startRow, int rowCount)
	{
		return Request("news/comment/list", "webnewsid", webNewsId, "startrow", startRow, "rowcount", rowCount);
	}
	
	public JsonArrayRequest AddNewsComment(String ssid, long webNewsId, String userName, String nickName, String comment)
	{
		return Request("news/comment/add", "ssid", ssid, "webnewsid", webNewsId, "username", userName,
				"nickname", nickName, "comment", comment);
	}
	
	public JsonArrayRequest AgreeNewsComment(long commentId)
	{
		return Request("news/comment/agree", "commentid", commentId);
	}
	
	public JsonArrayRequest DisAgreeNewsComment(long commentId)
	{
		return Request("news/comment/disagree", "commentid", commentId);
	}
	
	// favourites, counts
	public JsonArrayRequest AddFavorite(String ssid, long newsId)
	{
		return Request("favorite/add", "ssid", ssid, "newsid", newsId);
	}
	
	public JsonArrayRequest GetFavoriteNewsList(int startRow, int rowCount, String ssid)
	{
		return Request("favorite/list", "startrow", startRow, "rowcount", rowCount, "ssid", ssid);
	}
	
	public JsonArrayRequest DeleteMyFavourite(long newsId, String ssid)
	{
		return Request("favorite/delete", "newsid", newsId, "ssid", ssid);
	}
	
	public JsonArrayRequest GetFavouriteCount(String ssid)
	{
		return Request("favorite/count", "ssid", ssid);
	}
	
	public JsonArrayRequest GetMeetingCount(String ssid)
	{
		return Request("meeting/ticketcount", "ssid", ssid);
	}
	
	// calendar, everyday listen
	public JsonArrayRequest GetCalendarData(long startTime, long endTime)
	{
		return Request("policy/notice/list", "starttime", startTime, "endtime", endTime);
	}
	
	public JsonArrayRequest GetEveryDayListenList(int startRow, int rowCount)
	{
		return Request("everydaylisten/list", "startrow", startRow, "rowcount", rowCount);
	}
	
	// wealth
	public JsonArrayRequest GetMyMoney(String ssid)
	{
		return Request("wealth/money", "ssid", ssid);
	}
	
	public JsonArrayRequest AddEncashmentInfo(String ssid, double getMoney, String accountHolder, String bankNumber, 
			String bankName, String mobile, double amount, String remark)
	{
		// Both amounts go through String.valueOf, so 100 is sent as "100.0".
		return Request("wealth/encashment/add", "ssid", ssid, "getmoney", getMoney, "accountholder", accountHolder,
				"banknumber", bankNumber, "bankname", bankName, "mobile", mobile, "amount", amount, "remark", remark);
	}
	
	public JsonArrayRequest GetEncashmentInfoList(int startRow, int rowCount, String ssid)
	{
		return Request("wealth/encashment/list", "startrow", startRow, "rowcount", rowCount, "ssid", ssid);
	}
	
	public JsonArrayRequest GetEncashmentInfoView(long getMoneyId)
	{
		return Request("wealth/encashment/view", "getmoneyid", getMoneyId);
	}
	
	// news subscriptions
	public JsonArrayRequest GetMyNewsAlert(String ssid)
	{
		return Request("newsalert/mine", "ssid", ssid);
	}
	
	public JsonArrayRequest GetNewsRecommend()
	{
		// With no parameters the URL is just the base and the path, with no query string.
		return Request("newsalert/recommend");
	}
	
	public JsonArrayRequest AddNewsAlert(String ssid, String type, String place, String department, String province, 
			String city, String district)
	{
		return Request("newsalert/add", "ssid", ssid, "type", type, "place", place, "department", department,
				"province", province, "city", city, "district", district);
	}
	
	public JsonArrayRequest AddNewsAlertHome(String ssid, String type, String place, String department, String province, 
			String city, String district)
	{
		// Same endpoint and parameters as AddNewsAlert, plus one extra pair, from=home.
		return Request("newsalert/add", "ssid", ssid, "type", type, "place", place, "department", department,
				"province", province, "city", city, "district", district, "from", "home");
	}
	
	public JsonArrayRequest DeleteNewsAlert(long alertId, String ssid)
	{
		return Request("newsalert/delete", "alertid", alertId, "ssid", ssid);
	}
	
	public JsonArrayRequest GetMyNewsAlertList(int startRow, int rowCount, String ssid, long alertId)
	{
		return Request("newsalert/news", "startrow", startRow, "rowcount", rowCount, "ssid", ssid, "alertid", alertId);
	}
	
	public JsonArrayRequest GetNewsRecommendList(int startRow, int rowCount, String type, String place, String department, 
			String province, String city, String district)
	{
		return Request("newsalert/recommendnews", "startrow", startRow, "rowcount", rowCount, "type", type, "place", place,
				"department", department, "province", province, "city", city, "district", district);
	}
	
	// policies
	public JsonArrayRequest getPolicyType(String ssid)
	{
		return Request("policy/types", "ssid", ssid);
	}
	
	public JsonArrayRequest GetPolicyList(String ssid, String centralId, String localId)
	{
		return Request("policy/list", "ssid", ssid, "centralid", centralId, "localid", localId);
	}
	
	public JsonArrayRequest SearchPolicyList(String key)
	{
		return Request("policy/search", "key", key);
	}
	
	public JsonArrayRequest AddPolicyAlert(String ssid, String title, String policyId)
	{
		return Request("policyalert/add", "ssid", ssid, "title", title, "policyid", policyId);
	}
	
	public JsonArrayRequest DeletePolicyAlert(long policyId, String ssid)
	{
		return Request("policyalert/delete", "policyid", policyId, "ssid", ssid);
	}
	
	public JsonArrayRequest GetMyProjectAlert(String ssid)
	{
		return Request("policyalert/mine", "ssid", ssid);
	}
	
	public JsonArrayRequest GetProjectRecommend()
	{
		return Request("policyalert/recommend");
	}
	
	public JsonArrayRequest GetPolicyNewsList(String ssid, int startRow, int rowCount, long policyId)
	{
		return Request("policyalert/news", "ssid", ssid, "startrow", startRow, "rowcount", rowCount, "policyid", policyId);
	}
	
	// technology
	public JsonArrayRequest GetTechnologyList(int startRow, int rowCount, String type, String industry)
	{
		return Request("technology/list", "startrow", startRow, "rowcount", rowCount, "type", type, "industry", industry);
	}
	
	public JsonArrayRequest GetTechnology(String technologyId)
	{
		// The id is a String here and is encoded like any other value.
		return Request("technology/view", "technologyid", technologyId);
	}
}
