/*
 * Robolectric tests for three personal-area screens. The first test writes a 2048-byte picture
 * into PIC_DIR and removes the record folder. It then checks that the data-size label shows
 * CMTool's format of that size, and that confirming the clear action shows the success toast,
 * empties the label and removes the picture. The other two tests compare the traffic labels with
 * CMTool's received and sent totals, and the about page's version label with a fixed text.
 */
package cn.zh.personal;

import static cn.zh.personal.PersonalTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.zh.R;
import cn.zh.app.CMTool;

/** Job 2: data cleanup (an absent folder is not an error), the traffic figures, the about page. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ClearsMessageActivityTest
{
	@Test
	public void cacheSizedAndClearedWithRecordFolderAbsent() throws Exception
	{
		File pic = new File(CMTool.PIC_DIR, "cached.jpg");
		pic.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pic))
		{
			out.write(new byte[2048]);
		}
		File records = new File(CMTool.RECORD_DIR);
		// listFiles returns null when the folder is absent, so the empty array keeps a repeated
		// run from failing before the folder is deleted.
		for (File f : records.listFiles() != null ? records.listFiles() : new File[0])
			f.delete();
		records.delete();

		final ClearsMessageActivity a = start(ClearsMessageActivity.class, new Intent());
		// The label is only known to be filled after start returns, so the test idles until it has
		// text before comparing sizes.
		idleUntil(() -> text(a, R.id.text_data_size).length() > 0);
		assertEquals(CMTool.getFileSize(2048), text(a, R.id.text_data_size));

		a.findViewById(R.id.layout_clear_data).performClick();
		confirm();
		assertEquals("清除成功", toast());
		assertEquals("", text(a, R.id.text_data_size));
		// The label is cleared at once, but the file is only awaited, so its removal may finish
		// later.
		idleUntil(() -> !pic.exists());
	}

	@Test
	public void trafficShowsTotalsOfReceivedAndSent()
	{
		SetTrafficStatsActivity a = start(SetTrafficStatsActivity.class, new Intent());
		long rx = CMTool.GetAllTrafficRxBytes(a), tx = CMTool.GetAllTrafficTxBytes(a);
		assertEquals("流量统计", text(a, R.id.edit_text));
		// The total label is the sum of the two byte counts read from CMTool, each formatted by
		// GetFormatTraffic.
		assertEquals(CMTool.GetFormatTraffic(rx + tx), text(a, R.id.text_all));
		assertEquals(CMTool.GetFormatTraffic(rx), text(a, R.id.text_all_rx));
	}

	@Test
	public void aboutShowsTheVersion()
	{
		AboutActivity a = start(AboutActivity.class, new Intent());
		assertEquals("版本 1.0", text(a, R.id.text_version));
	}
}
