package cn.zh.contact;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zh.R;

/**
 * The province / city / district tree of res/xml/citys.xml:
 * {@code <citys><province name=".."><city name=".."><district name=".."/></city></province></citys>}.
 * Every list returned is a new mutable list; a place not found gives an empty list.
 */
public class PoliticalMap {

	public static List<String> getClassList() {
		return new ArrayList<String>(Arrays.asList("订阅省级及中央资讯", "订阅市级及省级、中央资讯",
				"订阅区县及市级、省级、中央资讯", "只订阅省级资讯", "只订阅市级资讯", "只订阅区县级资讯",
				"订阅省级及所辖地市、区县级资讯", "订阅市级及所辖区县级资讯"));
	}

	public static List<String> getProvinceList(Resources res) {
		return Read(res, null, null);
	}

	public static List<String> getCityList(Resources res, String szProvince) {
		return Read(res, szProvince, null);
	}

	public static List<String> getCountyList(Resources res, String szProvince, String szCity) {
		return Read(res, szProvince, szCity);
	}

	/** The names one level below the given province (and city); both null gives the provinces. */
	private static List<String> Read(Resources res, String szProvince, String szCity) {
		List<String> list = new ArrayList<String>();
		String szWant = szProvince == null ? "province" : (szCity == null ? "city" : "district");
		XmlResourceParser parser = res.getXml(R.xml.citys);
		try {
			String szCurProvince = null, szCurCity = null;
			for (int nEvent = parser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = parser.next()) {
				if (nEvent != XmlPullParser.START_TAG) {
					continue;
				}
				String szTag = parser.getName();
				String szName = parser.getAttributeValue(null, "name");
				if (szTag.equals("province")) {
					szCurProvince = szName;
				} else if (szTag.equals("city")) {
					szCurCity = szName;
				}
				if (!szTag.equals(szWant)) {
					continue;
				}
				if ((szProvince == null || szProvince.equals(szCurProvince))
						&& (szCity == null || szCity.equals(szCurCity))) {
					list.add(szName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return list;
	}
}
