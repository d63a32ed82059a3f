package cn.zh.personal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用系统中能处理该类型的应用打开文件; 没有这样的应用时抛出 ActivityNotFoundException(由调用者处理)
 */
public class FileIntentBuilder {
	public static void viewFile(Context ctx, File file) {
		String szName = file.getName();
		String szType = null;
		int nDot = szName.lastIndexOf('.');
		if (nDot >= 0) {
			szType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(szName.substring(nDot + 1).toLowerCase());
		}
		if (szType == null) {
			szType = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), szType);
		ctx.startActivity(intent);
	}
}
