/*
 * Opens a file in another application with ACTION_VIEW, choosing a MIME type from the group of the
 * file's extension.
 */
package cn.zh.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.zh.R;
import cn.zh.app.FileTool;

/**
 * 按扩展名选 MIME 类型, 用外部应用打开文件. ActivityNotFoundException 由调用者处理.
 */
public class FileIntentBuilder {

	public static void viewFile(Context context, File file) {
		String type;
		switch (FileTool.GetFileEnding(context, file.getName())) {
		case R.array.fileEndingImage: type = "image/*"; break;
		case R.array.fileEndingAudio: type = "audio/*"; break;
		case R.array.fileEndingVideo: type = "video/*"; break;
		case R.array.fileEndingAPK: type = "application/vnd.android.package-archive"; break;
		case R.array.fileEndingPackage: type = "application/zip"; break;
		case R.array.fileEndingWebText: type = "text/html"; break;
		case R.array.fileEndingText: type = "text/plain"; break;
		case R.array.fileEndingWord: type = "application/msword"; break;
		case R.array.fileEndingExcel: type = "application/vnd.ms-excel"; break;
		case R.array.fileEndingPPT: type = "application/vnd.ms-powerpoint"; break;
		case R.array.fileEndingPdf: type = "application/pdf"; break;
		default: type = "*/*"; break;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		// Starting an activity from a non-Activity context, such as the application, needs a new
		// task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
