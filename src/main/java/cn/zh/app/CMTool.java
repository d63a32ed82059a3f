/*
 * Gathers static helpers used across the app: storage folder paths, dp-to-pixel and byte-size
 * conversion, Chinese date and weekday text, month boundaries in epoch seconds, QR code bitmaps,
 * per-app traffic counters, a bank-name list, a mobile number check and HTML cleaning. The folder
 * paths are set from external storage when the class loads; InitDirs resets them and creates the
 * folders. Daily traffic works by storing a day-stamped baseline count in SetMgr and subtracting
 * it from the current count.
 */
package cn.zh.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.zh.personal.SetMgr;

/**
 * 公共工具: 目录、尺寸换算、时间与大小格式、二维码、流量统计
 */
public final class CMTool {

	public static String MY_ROOT_DIR;
	public static String DOWNLOAD_DIR;
	public static String UPLOAD_TEMP_DIR;
	public static String PIC_DIR;
	public static String RECORD_DIR;

	static {
		SetDirs(new File(Environment.getExternalStorageDirectory(), "cn.zh"));
	}

	private CMTool() {
	}

	private static void SetDirs(File root) {
		MY_ROOT_DIR = root.getAbsolutePath();
		DOWNLOAD_DIR = MY_ROOT_DIR + "/download";
		UPLOAD_TEMP_DIR = MY_ROOT_DIR + "/upload";
		PIC_DIR = MY_ROOT_DIR + "/pic";
		RECORD_DIR = MY_ROOT_DIR + "/record";
	}

	/** 建立应用目录(MyApplication.onCreate 调用); 外部存储不可用时用应用私有目录 */
	public static void InitDirs(Context ctx) {
		File ext = Environment.getExternalStorageDirectory();
		// Falls back to the app's private files folder when external storage is missing or not
		// mounted, so the static paths can differ from those set at class load.
		if (ext == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			SetDirs(new File(ctx.getFilesDir(), "cn.zh"));
		} else {
			SetDirs(new File(ext, "cn.zh"));
		}
		for (String dir : new String[] { DOWNLOAD_DIR, UPLOAD_TEMP_DIR, PIC_DIR, RECORD_DIR }) {
			new File(dir).mkdirs();
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 to round to the nearest pixel: 200 dp at density 1.5 gives 300.5, which is cut
		// to 300.
		return (int) (dpValue * scale + 0.5f);
	}

	/** 字节数 -> "512 B"、"19.5 KB"、"1.2 MB"、"3.0 GB" */
	public static String getFileSize(long ulSize) {
		if (ulSize < 1024) {
			return ulSize + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = ulSize / 1024.0;
		int i = 0;
		// Divides by 1024 until the value is below 1024 or the last unit is reached. For example,
		// 20000 B gives 19.53 and prints "19.5 KB"; anything of a TB or more stays in TB.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		// Locale.US keeps "." as the decimal point whatever the device locale is.
		return String.format(Locale.US, "%.1f %s", size, units[i]);
	}

	/** 资讯时间(秒) -> yyyy-MM-dd */
	public static String getNewsFormatedTime(long ulTime) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ulTime * 1000L));
	}

	/** 评论、订阅时间(秒) -> yyyy-MM-dd HH:mm */
	public static String getFormatedTime(long ulTime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ulTime * 1000L));
	}

	public static String getWeekOfDate(Date date) {
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
		// array.
		return weekDays[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** 该月1日 00:00:00 的秒数, nMonth 为 1-12 */
	public static long getMonthStartDay(int nYear, int nMonth) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the milliseconds and every other field, so the result is an exact second
		// boundary in the device's time zone.
		cal.clear();
		cal.set(nYear, nMonth - 1, 1, 0, 0, 0);
		return cal.getTimeInMillis() / 1000L;
	}

	/** 该月最后一天 23:59:59 的秒数, nMonth 为 1-12 */
	public static long getMonthEndDay(int nYear, int nMonth) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// The zero-based month nMonth is the next month's first day, and 12 rolls over into
		// January of the next year. Subtracting one second gives the last second of the requested
		// month; for example, nMonth 2 yields one second before March 1.
		cal.set(nYear, nMonth, 1, 0, 0, 0);
		return cal.getTimeInMillis() / 1000L - 1;
	}

	public static Bitmap Create2DCode(Context context, String str) throws WriterException {
		// Asks for a 200 dp square in pixels; MARGIN 1 keeps a white border one module wide.
		int size = dip2px(context, 200);
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Dark modules become black pixels and the rest white, filled row by row into a
				// flat array with stride width.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** 二维码缓存到 PIC_DIR/user/<uid>-scan.bmp */
	public static void saveUserBitmap(Bitmap bitmap, long ulUserID) {
		File file = new File(String.format(PIC_DIR + "/%s/%s-%s.bmp", "user", ulUserID, "scan"));
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// Write errors are printed and otherwise ignored; the caller gets no signal.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static long NonNegative(long ulValue) {
		// TrafficStats reports UNSUPPORTED (-1) when counts are unavailable; this turns that into
		// 0.
		return ulValue < 0 ? 0 : ulValue;
	}

	public static long GetAllTrafficRxBytes(Context context) {
		return NonNegative(TrafficStats.getUidRxBytes(context.getApplicationInfo().uid));
	}

	public static long GetAllTrafficTxBytes(Context context) {
		return NonNegative(TrafficStats.getUidTxBytes(context.getApplicationInfo().uid));
	}

	/** 今日流量 = 当前计数 - 当天第一次查看时记下的计数(存于 SetMgr) */
	private static long GetTodayTraffic(String key, long ulNow) {
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String base = SetMgr.GetString("traffic_" + key, "");
		String[] parts = base.split(":");
		// Stored as "yyyyMMdd:count". On the same day, with the counter not below the baseline, it
		// returns the difference: baseline 1000 and now 1500 gives 500.
		if (parts.length == 2 && parts[0].equals(today)) {
			long ulBase = Long.parseLong(parts[1]);
			if (ulNow >= ulBase) {
				return ulNow - ulBase;
			}
		}
		// A new day, no stored value, or a counter that dropped below the baseline starts a new
		// baseline at the current count and reports 0.
		SetMgr.PutString("traffic_" + key, today + ":" + ulNow);
		return 0;
	}

	public static long GetTodayTrafficRxBytes(Context context) {
		return GetTodayTraffic("rx", GetAllTrafficRxBytes(context));
	}

	public static long GetTodayTrafficTxBytes(Context context) {
		return GetTodayTraffic("tx", GetAllTrafficTxBytes(context));
	}

	public static String GetFormatTraffic(long ulBytes) {
		return getFileSize(ulBytes);
	}

	public static List<String> getBankList() {
		return new ArrayList<String>(Arrays.asList("中国工商银行", "中国农业银行", "中国银行", "中国建设银行",
				"交通银行", "招商银行", "中国邮政储蓄银行", "中信银行", "中国光大银行", "中国民生银行", "兴业银行",
				"浦发银行", "华夏银行", "广发银行", "平安银行"));
	}

	/** 大陆手机号: 11 位, 以 1[3-9] 开头 */
	public static boolean getIsMobile(String strMobile) {
		// null returns false, and so does a number starting with 12 or one with only 10 digits.
		return strMobile != null && strMobile.matches("^1[3-9]\\d{9}$");
	}

	/** 服务器下发的 HTML 只留排版(文字、图片、表格、链接、样式), 去掉脚本: 显示它的网页开着 JavaScript 和图片桥 */
	public static String CleanHtml(String szHtml) {
		// relaxed() keeps common text, list, table, image and link markup, and style is allowed on
		// every element. With an empty base URI, relative link and image URLs cannot be resolved,
		// so Jsoup drops them. prettyPrint(false) keeps the original whitespace instead of
		// re-indenting.
		return Jsoup.clean(szHtml, "", Safelist.relaxed().addAttributes(":all", "style"),
				new Document.OutputSettings().prettyPrint(false));
	}
}
