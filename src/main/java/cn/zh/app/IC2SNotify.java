/*
 * Callback for C2S packets, a successful connection with its address, and connection errors.
 */
package cn.zh.app;

public interface IC2SNotify 
{
	public void OnC2SReceivedPacket(CmdPacket inPacket);
	public void OnC2SConnect(String address);
	public void OnC2SConnectError();
}
