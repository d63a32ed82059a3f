/*
 * Round-trips one packet that holds every attribute kind through two encodings: the stream form
 * written by Write and parsed by Read, and the string form from GetString fed to SetString. Both
 * copies must return the header fields and attributes unchanged. Lookups of a missing or mistyped
 * attribute must return an empty string or zero.
 */
package cn.zh.app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import org.junit.Test;

public class CmdPacketTest
{
	@Test
	public void stringFormRoundTripKeepsEveryAttributeType() throws Exception
	{
		CmdPacket p = new CmdPacket("XNS_FS", "UPLOAD_DATA", 7, 9);
		p.PutAttrib("filename", "计划 \"a\".txt");
		p.PutAttribUL("fileid", 1234567890123L);
		p.PutAttribUS("ret", (short) 4);
		p.PutAttribDB("sum", 12.5);
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putInt(3).putInt(5);                       // not flipped: bytes [0, position()) are sent
		p.PutAttribDT(bb);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p.Write(os);
		CmdPacket q = CmdPacket.Read(new ByteArrayInputStream(os.toByteArray()));
		CmdPacket r = new CmdPacket();
		r.SetString(p.GetString());
		for (CmdPacket x : new CmdPacket[] { q, r }) {
			assertEquals("XNS_FS", x.GetXns());
			assertEquals("UPLOAD_DATA", x.GetCmd());
			assertEquals(7, x.GetFromUID());
			assertEquals(9, x.GetToUID());
			assertEquals("计划 \"a\".txt", x.GetAttrib("filename"));
			assertEquals(1234567890123L, x.GetAttribUL("fileid"));
			assertEquals(4, x.GetAttribUS("ret"));
			assertEquals(12.5, x.GetAttribDB("sum"), 0);
			ByteBuffer dt = x.GetAttribDT();
			assertEquals(0, dt.position());
			// Capacity 8, not 16: only the two ints written before PutAttribDT come back, and the
			// returned buffer starts at position 0, ready to read.
			assertEquals(8, dt.capacity());
			assertEquals(3, dt.getInt());
			assertEquals(5, dt.getInt());
			assertEquals("", x.GetAttrib("missing"));
			assertEquals(0, x.GetAttribUL("filename"));
		}
		CmdPacket none = new CmdPacket();
		// A number may arrive unquoted in the JSON: count 3 reads as "3" by string and as 3 by
		// number. A packet with no data attribute gives null from GetAttribDT.
		none.SetString("{\"xns\":\"XNS_IM\",\"cmd\":\"FETCH_NEWS\",\"attrib\":{\"count\":3}}");
		assertNull(none.GetAttribDT());
		assertEquals("3", none.GetAttrib("count"));
		assertEquals(3, none.GetAttribUL("count"));
		// An empty stream yields null rather than an exception.
		assertNull(CmdPacket.Read(new ByteArrayInputStream(new byte[0])));
	}
}
