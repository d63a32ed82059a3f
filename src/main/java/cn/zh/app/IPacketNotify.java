/*
 * Single-method callback that receives command packets from the C2S channel.
 */
package cn.zh.app;

public interface IPacketNotify 
{
	public void OnC2SReceivedPacket(CmdPacket packet);
}
