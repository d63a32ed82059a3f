/*
 * Carries one user's profile: ids, names, region and contact strings, header values, and short
 * gender, role, auth and status codes. It is Parcelable: writeToParcel flattens the fields, and
 * CREATOR rebuilds a copy through the private Parcel constructor, which must read back exactly the
 * order and types that were written.
 */
package cn.zh.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户资料; 以 "cn.zhenghe.ImsUserInfo" 为键在 Intent 中传递
 */
public class ImsUserInfo implements Parcelable {

	public long m_ulUserID;
	public String m_szUserName = "";
	public String m_szNickName = "";
	public String m_szRealName = "";
	public String m_szTheme = "";
	public short m_usGender;
	public String m_szProvince = "";
	public String m_szCity = "";
	public String m_szRegion = "";
	public String m_szAddress = "";
	public String m_szMobile = "";
	public String m_szTelephone = "";
	public String m_szEmail = "";
	public long m_ulUserHeader;
	public long m_ulHeaderPhoto;
	public short m_usRole;
	public short m_usAuth;
	public short m_usStatus;

	public ImsUserInfo() {
	}

	/**
	 * Reads in the same sequence as writeToParcel; swapping or adding a field on only one side
	 * shifts every later read. The short fields travel as ints and are cast back, losing nothing
	 * because they began as shorts.
	 */
	private ImsUserInfo(Parcel in) {
		m_ulUserID = in.readLong();
		m_szUserName = in.readString();
		m_szNickName = in.readString();
		m_szRealName = in.readString();
		m_szTheme = in.readString();
		m_usGender = (short) in.readInt();
		m_szProvince = in.readString();
		m_szCity = in.readString();
		m_szRegion = in.readString();
		m_szAddress = in.readString();
		m_szMobile = in.readString();
		m_szTelephone = in.readString();
		m_szEmail = in.readString();
		m_ulUserHeader = in.readLong();
		m_ulHeaderPhoto = in.readLong();
		m_usRole = (short) in.readInt();
		m_usAuth = (short) in.readInt();
		m_usStatus = (short) in.readInt();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(m_ulUserID);
		out.writeString(m_szUserName);
		out.writeString(m_szNickName);
		out.writeString(m_szRealName);
		out.writeString(m_szTheme);
		out.writeInt(m_usGender);
		out.writeString(m_szProvince);
		out.writeString(m_szCity);
		out.writeString(m_szRegion);
		out.writeString(m_szAddress);
		out.writeString(m_szMobile);
		out.writeString(m_szTelephone);
		out.writeString(m_szEmail);
		out.writeLong(m_ulUserHeader);
		out.writeLong(m_ulHeaderPhoto);
		out.writeInt(m_usRole);
		out.writeInt(m_usAuth);
		out.writeInt(m_usStatus);
	}

	/**
	 * Android looks up this static field by name to unmarshal the class; newArray serves typed
	 * array creation.
	 */
	public static final Parcelable.Creator<ImsUserInfo> CREATOR = new Parcelable.Creator<ImsUserInfo>() {
		@Override
		public ImsUserInfo createFromParcel(Parcel in) {
			return new ImsUserInfo(in);
		}

		@Override
		public ImsUserInfo[] newArray(int size) {
			return new ImsUserInfo[size];
		}
	};
}
