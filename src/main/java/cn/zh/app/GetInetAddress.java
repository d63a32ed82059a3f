/*
 * Resolves a host name to its textual IP address, and returns an empty string when resolution
 * fails.
 */
package cn.zh.app;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetInetAddress {
	
	public static String GetInetAddress(String host) {
		String IPAddress = "";
		try 
		{
			InetAddress address = InetAddress.getByName(host);
			IPAddress = address.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return IPAddress;
	}

}
