/*
 * Uses two daemon threads sharing one queue: Send appends packets, the writer thread takes them in
 * order, and a private CLOSE marker in the queue stops it. Run, on the reader thread, resolves the
 * host, connects, starts the writer and delivers packets. However Run ends, it marks the
 * connection closed, stops the writer and closes the socket, and it reports an error only if Close
 * had not been called.
 */
package cn.zh.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

// The TCP connection to the server (client to server): one thread connects and reads framed packets,
// one writes the queued packets. Packets sent while connecting are written once connected.
// Reports to IC2SNotify on its own threads; after Close() it reports nothing more.
public class C2SConnection 
{
	private static final int CONNECT_TIMEOUT = 10000;
	private static final Object CLOSE = new Object();
	
	private String m_szHost;
	private int m_nPort;
	private IC2SNotify m_notify;
	private LinkedBlockingQueue<Object> m_queue = new LinkedBlockingQueue<Object>();
	private volatile Socket m_socket;
	private volatile boolean m_bConnected;
	private volatile boolean m_bClosed;
	
	public C2SConnection(String host, int port, IC2SNotify notify) 
	{
		m_szHost = host;
		m_nPort = port;
		m_notify = notify;
	}
	
	public void Connect()
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Run();
			}
		}, "C2SConnection-read");
		thread.setDaemon(true);
		thread.start();
	}
	
	public boolean IsConnected() { return m_bConnected && !m_bClosed; }
	
	public void Send(CmdPacket packet)
	{
		if(!m_bClosed)
			m_queue.add(packet);
	}
	
	// writes what is queued, then closes
	public void Close()
	{
		m_bClosed = true;
		// The marker goes after any queued packets, so the writer sends them before closing the
		// socket, and that close ends the blocked read in Run.
		m_queue.add(CLOSE);
		// While still connecting there is no writer yet, so the socket is closed here to abort the
		// connect in progress.
		if(!m_bConnected)
			CloseSocket();
	}
	
	private void CloseSocket()
	{
		Socket socket = m_socket;
		if(socket != null)
		{
			try { socket.close(); } catch (Exception e) { }
		}
	}
	
	private void Run()
	{
		try
		{
			String address = GetInetAddress.GetInetAddress(m_szHost);
			// An empty lookup result is treated as an unknown host and ends in the error report
			// below.
			if(address.length() == 0)
				throw new java.io.IOException("unknown host " + m_szHost);
			Socket socket = new Socket();
			m_socket = socket;
			socket.connect(new InetSocketAddress(address, m_nPort), CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
			// Close may have run during connect(); this check drops a connection that was closed
			// before it finished.
			if(m_bClosed)
			{
				CloseSocket();
				return;
			}
			final OutputStream os = new BufferedOutputStream(socket.getOutputStream());
			m_bConnected = true;
			Thread writer = new Thread(new Runnable() {
				@Override
				public void run() {
					Write(os);
				}
			}, "C2SConnection-write");
			writer.setDaemon(true);
			writer.start();
			m_notify.OnC2SConnect(address);
			InputStream is = new BufferedInputStream(socket.getInputStream());
			while(true)
			{
				CmdPacket packet = CmdPacket.Read(is);
				if(packet == null || m_bClosed)
					break;
				m_notify.OnC2SReceivedPacket(packet);
			}
		}
		catch (Exception e)
		{
		}
		// Read before m_bClosed is set, so only failures not started by Close call
		// OnC2SConnectError.
		boolean bReport = !m_bClosed;
		m_bClosed = true;
		m_bConnected = false;
		// Wakes and stops the writer if it is blocked in take(); the marker is harmless if the
		// writer never started.
		m_queue.add(CLOSE);
		CloseSocket();
		if(bReport)
			m_notify.OnC2SConnectError();
	}
	
	private void Write(OutputStream os)
	{
		try
		{
			while(true)
			{
				Object item = m_queue.take();
				if(item == CLOSE)
					break;
				((CmdPacket) item).Write(os);
			}
		}
		catch (Exception e)
		{
		}
		CloseSocket();
	}
}
