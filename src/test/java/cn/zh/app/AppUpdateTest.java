/*
 * Checks the app's update detection against the test server. Each check replaces the server's
 * version table with one row and asks AppUpdate whether that version is newer than the installed
 * one. The server is started before this class's tests and stopped after them, so the table edits
 * stay within this class.
 */
package cn.zh.app;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zh.TestServer;
import cn.zh.server.Db;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest
{
	@BeforeClass
	public static void startServer()
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	/**
	 * Clears the table before adding, so the check sees only this row. For versionCode 5 the row
	 * carries versioncode "5" and versionname "v5", with a fixed message and size.
	 */
	private static boolean checkWithServerVersion(int versionCode)
	{
		Map<String, String> row = Db.row("versioncode", String.valueOf(versionCode), "versionname", "v" + versionCode, "msg", "m", "size", "10");
		TestServer.server().db.table("version").clear();
		TestServer.server().db.table("version").add(row);
		return AppUpdate.GetInstance(RuntimeEnvironment.getApplication()).CheckUpdateImmediately();
	}

	@Test
	public void onlyAHigherVersionCodeOnTheServerIsANewVersion()
	{
		int local = AppUpdate.GetVerCode(RuntimeEnvironment.getApplication());
		assertEquals("1.0", AppUpdate.GetVerName(RuntimeEnvironment.getApplication()));

		// m_bNewVersion is static, so it is reset first. The asserts below show that a newer
		// server version sets it and a later equal version clears it again.
		AppUpdate.m_bNewVersion = false;
		assertFalse(checkWithServerVersion(local));
		assertFalse(AppUpdate.m_bNewVersion);
		assertFalse(checkWithServerVersion(local - 1));
		assertTrue(checkWithServerVersion(local + 1));
		assertTrue(AppUpdate.m_bNewVersion);
		assertFalse(checkWithServerVersion(local));
		assertFalse(AppUpdate.m_bNewVersion);
	}
}
