/*
 * Callback for received packets and connection errors on the C2N channel.
 */
package cn.zh.app;

public interface IC2NNotify 
{
	public void OnC2NReceivedPacket(CmdPacket inPacket);
	public void OnC2NConnectError();
}
