/*
 * Describes one news attachment: id, name, length, owning news id and path.
 */
package cn.zh.data;

/**
 * 资讯附件
 */
public class ImsNewsFile {

	public long m_ulFileID;
	public String m_strFileName = "";
	public long m_ulFileLength;
	public long m_ulNewsID;
	public String m_strFilePath = "";

	public ImsNewsFile() {
	}
}
