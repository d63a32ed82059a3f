/*
 * Holds one packet and converts it to and from the JSON text form and length-prefixed frames.
 * Every attribute is stored as a string: typed Put methods write the number's text, and typed Get
 * methods parse it back, returning 0 when the text is missing or cannot be parsed, so an absent
 * value and zero look alike. The binary block is copied on the way in and out, so the caller's
 * buffer and the packet never share bytes. Write and Read are the two ends of the frame format
 * that C2SConnection uses.
 */
package cn.zh.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// One protocol packet: namespace (XNS), command (CMD), sender/receiver ids, named attributes kept as text,
// and at most one binary block (DT).
// Text form: {"xns":"XNS_IM","cmd":"LOGIN","from":0,"to":0,"attrib":{"name":"value",...},"data":"<base64>"}
// TCP frame: int32 little-endian length of the UTF-8 text form, then the text.
public class CmdPacket 
{
	private String m_szXns = "";
	private String m_szCmd = "";
	private long m_ulFromUID;
	private long m_ulToUID;
	private Map<String, String> m_mapAttrib = new LinkedHashMap<String, String>();
	private byte[] m_data;
	
	public CmdPacket() 
	{
	}
	
	public CmdPacket(String xns, String cmd, long fromUID, long toUID) 
	{
		// Null names become "", so GetString and command comparisons such as GetCmd().equals never
		// see null.
		m_szXns = xns == null ? "" : xns;
		m_szCmd = cmd == null ? "" : cmd;
		m_ulFromUID = fromUID;
		m_ulToUID = toUID;
	}
	
	public String GetXns() { return m_szXns; }
	public String GetCmd() { return m_szCmd; }
	public long GetFromUID() { return m_ulFromUID; }
	public long GetToUID() { return m_ulToUID; }
	public void SetXns(String xns) { m_szXns = xns == null ? "" : xns; }
	public void SetCmd(String cmd) { m_szCmd = cmd == null ? "" : cmd; }
	public void SetFromUID(long uid) { m_ulFromUID = uid; }
	public void SetToUID(long uid) { m_ulToUID = uid; }
	
	// live map of all attributes (name -> text)
	public Map<String, String> GetAttribMap() { return m_mapAttrib; }
	
	public String GetAttrib(String name)
	{
		String v = m_mapAttrib.get(name);
		// A missing attribute gives "", never null, and the typed getters then fail to parse it
		// and return 0.
		return v == null ? "" : v;
	}
	
	public long GetAttribUL(String name)
	{
		try { return Long.parseLong(GetAttrib(name).trim()); }
		catch (Exception e) { return 0; }
	}
	
	public short GetAttribUS(String name)
	{
		// Values outside the short range also give 0, e.g. "40000".
		try { return Short.parseShort(GetAttrib(name).trim()); }
		catch (Exception e) { return 0; }
	}
	
	public double GetAttribDB(String name)
	{
		try { return Double.parseDouble(GetAttrib(name).trim()); }
		catch (Exception e) { return 0; }
	}
	
	// a fresh buffer, position 0, capacity = data length; null when the packet carries no data
	public ByteBuffer GetAttribDT()
	{
		if(m_data == null)
			return null;
		// Cloned, so changes made through the returned buffer do not reach the packet.
		return ByteBuffer.wrap(m_data.clone());
	}
	
	public void PutAttrib(String name, String v) { m_mapAttrib.put(name, v == null ? "" : v); }
	public void PutAttribUL(String name, long v) { m_mapAttrib.put(name, Long.toString(v)); }
	public void PutAttribUS(String name, short v) { m_mapAttrib.put(name, Short.toString(v)); }
	public void PutAttribDB(String name, double v) { m_mapAttrib.put(name, Double.toString(v)); }
	
	// bytes [0, position()) when written to, else [0, limit()); copied
	public void PutAttribDT(ByteBuffer bb)
	{
		if(bb == null)
		{
			m_data = null;
			return;
		}
		// After putting 6 bytes into a 16-byte buffer, position 6 copies 6 bytes; a freshly
		// wrapped 6-byte array has position 0 and copies its limit of 6. Either way the copy
		// starts at index 0.
		int len = bb.position() > 0 ? bb.position() : bb.limit();
		m_data = new byte[len];
		// Works on a duplicate so the caller's position and limit stay unchanged; clear() lets get
		// read from index 0.
		ByteBuffer dup = bb.duplicate();
		dup.clear();
		dup.get(m_data, 0, len);
	}
	
	public String GetString()
	{
		try
		{
			JSONObject obj = new JSONObject();
			obj.put("xns", m_szXns);
			obj.put("cmd", m_szCmd);
			obj.put("from", m_ulFromUID);
			obj.put("to", m_ulToUID);
			JSONObject attrib = new JSONObject();
			for(Map.Entry<String, String> e : m_mapAttrib.entrySet())
				attrib.put(e.getKey(), e.getValue());
			obj.put("attrib", attrib);
			if(m_data != null)
				obj.put("data", Base64.getEncoder().encodeToString(m_data));
			return obj.toString();
		}
		catch (Exception e)
		{
			// JSON errors surface as unchecked exceptions, so callers such as toString need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}
	
	public void SetString(String s) throws JSONException
	{
		JSONObject obj = new JSONObject(s);
		m_szXns = obj.optString("xns", "");
		m_szCmd = obj.optString("cmd", "");
		m_ulFromUID = obj.optLong("from", 0);
		m_ulToUID = obj.optLong("to", 0);
		m_mapAttrib.clear();
		JSONObject attrib = obj.optJSONObject("attrib");
		if(attrib != null)
		{
			Iterator<String> keys = attrib.keys();
			while(keys.hasNext())
			{
				String k = keys.next();
				// JSON null becomes "", and numbers or booleans keep their text form, e.g. 5
				// becomes "5".
				m_mapAttrib.put(k, attrib.isNull(k) ? "" : attrib.get(k).toString());
			}
		}
		String data = obj.optString("data", "");
		// Absent or empty data gives null, matching GetString, which leaves "data" out when there
		// is no block.
		m_data = data.length() > 0 ? Base64.getDecoder().decode(data) : null;
	}
	
	@Override
	public String toString() 
	{
		return GetString();
	}
	
	public void Write(OutputStream os) throws IOException
	{
		byte[] text = GetString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		// A 10-byte text, for example, gives the header bytes 0A 00 00 00.
		head.putInt(text.length);
		byte[] frame = new byte[4 + text.length];
		System.arraycopy(head.array(), 0, frame, 0, 4);
		System.arraycopy(text, 0, frame, 4, text.length);
		// Header and text go out in one write followed by a flush, so a buffered stream sends each
		// packet at once.
		os.write(frame);
		os.flush();
	}
	
	// next framed packet; null at end of stream
	public static CmdPacket Read(InputStream is) throws IOException
	{
		byte[] head = new byte[4];
		if(!ReadFully(is, head, true))
			return null;
		int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// Rejects negative lengths and anything over 64 MiB before allocating; the IOException
		// ends the read loop in C2SConnection.
		if(len < 0 || len > 64 * 1024 * 1024)
			throw new IOException("bad packet length " + len);
		byte[] text = new byte[len];
		// eofOk is false here, so a stream that ends inside a packet throws EOFException instead
		// of giving a short packet.
		ReadFully(is, text, false);
		CmdPacket p = new CmdPacket();
		try
		{
			p.SetString(new String(text, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IOException("bad packet: " + e.getMessage());
		}
		return p;
	}
	
	private static boolean ReadFully(InputStream is, byte[] b, boolean eofOk) throws IOException
	{
		int off = 0;
		while(off < b.length)
		{
			// read may return fewer bytes than asked for, so the loop keeps reading until the
			// array is full.
			int n = is.read(b, off, b.length - off);
			if(n < 0)
			{
				// Only an end of stream before the first header byte counts as a clean close;
				// ending after part of a header throws.
				if(eofOk && off == 0)
					return false;
				throw new EOFException();
			}
			off += n;
		}
		return true;
	}
}
