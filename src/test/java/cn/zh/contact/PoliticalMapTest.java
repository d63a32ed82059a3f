/*
 * Checks, under Robolectric, that PoliticalMap reads province, city and county names from the
 * app's resources. It also checks that each getProvinceList call returns a fresh list, so a caller
 * that prepends an entry does not change the next result.
 */
package cn.zh.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoliticalMapTest {
	@Test
	public void provincesCitiesAndDistrictsFromTheXmlAsNewLists() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		List<String> provinces = PoliticalMap.getProvinceList(res);
		assertTrue(provinces.contains("福建省") && provinces.contains("广东省"));
		// Prepending here must not affect a second call: the next assertion expects the fresh list
		// to be one entry shorter than this modified one.
		provinces.add(0, "全部");
		assertEquals(provinces.size() - 1, PoliticalMap.getProvinceList(res).size());
		assertEquals(Arrays.asList("南平市", "福州市"), PoliticalMap.getCityList(res, "福建省"));
		assertEquals(Arrays.asList("政和县", "建阳区"), PoliticalMap.getCountyList(res, "福建省", "南平市"));
		assertTrue(PoliticalMap.getCityList(res, "").isEmpty());
		assertEquals(8, PoliticalMap.getClassList().size());
	}
}
