/*
 * Picks a file icon from a file name. GetFileEnding lower-cases the name and checks it against
 * string-array resources of endings, in the fixed order of its local table, returning the resource
 * id of the first array that holds a matching ending, or 0. getFileBigIcon and getFileSmallIcon
 * switch on that id to choose a large or small drawable. A result of 0 falls to the "unknow"
 * drawable.
 */
package cn.zh.app;

import android.content.Context;

import cn.zh.R;

/**
 * 按文件扩展名(fileEnding 数组)选文件图标
 */
public class FileTool {

	/** 扩展名所属的 fileEnding 数组资源 id, 无匹配时为 0 */
	public static int GetFileEnding(Context context, String fileName) {
		// endsWith is case-sensitive, so the endings stored in the resources have to be lower case
		// to match. A null fileName throws here.
		String name = fileName.toLowerCase();
		// Order decides the result: if endings in two arrays both match a name, the array listed
		// earlier wins.
		int[] arrays = { R.array.fileEndingImage, R.array.fileEndingAudio, R.array.fileEndingVideo,
				R.array.fileEndingAPK, R.array.fileEndingPackage, R.array.fileEndingWebText, R.array.fileEndingText,
				R.array.fileEndingWord, R.array.fileEndingExcel, R.array.fileEndingPPT, R.array.fileEndingPdf };
		for (int array : arrays) {
			// The array is read from resources again on every call. Nothing is cached.
			for (String ending : context.getResources().getStringArray(array)) {
				if (name.endsWith(ending)) {
					return array;
				}
			}
		}
		return 0;
	}

	public static int getFileBigIcon(Context context, String fileName) {
		// The case labels work only because R.array ids are constants, as they are in an
		// application module.
		switch (GetFileEnding(context, fileName)) {
		case R.array.fileEndingImage: return R.drawable.filelook_icon_jpg;
		case R.array.fileEndingAudio: return R.drawable.filelook_icon_mp3;
		case R.array.fileEndingVideo: return R.drawable.filelook_icon_video;
		case R.array.fileEndingAPK: return R.drawable.filelook_icon_apk;
		case R.array.fileEndingPackage: return R.drawable.filelook_icon_zip;
		case R.array.fileEndingWebText: return R.drawable.filelook_icon_html;
		case R.array.fileEndingText: return R.drawable.filelook_icon_txt;
		case R.array.fileEndingWord: return R.drawable.filelook_icon_doc;
		case R.array.fileEndingExcel: return R.drawable.filelook_icon_xls;
		case R.array.fileEndingPPT: return R.drawable.filelook_icon_ppt;
		case R.array.fileEndingPdf: return R.drawable.filelook_icon_pdf;
		default: return R.drawable.filelook_icon_unknow;
		}
	}

	public static int getFileSmallIcon(Context context, String fileName) {
		switch (GetFileEnding(context, fileName)) {
		case R.array.fileEndingImage: return R.drawable.icon_small_image;
		case R.array.fileEndingAudio: return R.drawable.icon_small_music;
		case R.array.fileEndingVideo: return R.drawable.icon_small_video;
		case R.array.fileEndingAPK: return R.drawable.icon_small_apk;
		case R.array.fileEndingPackage: return R.drawable.icon_small_zip;
		case R.array.fileEndingWebText: return R.drawable.icon_small_html;
		case R.array.fileEndingText: return R.drawable.icon_small_txt;
		case R.array.fileEndingWord: return R.drawable.icon_small_doc;
		case R.array.fileEndingExcel: return R.drawable.icon_small_xls;
		case R.array.fileEndingPPT: return R.drawable.icon_small_ppt;
		case R.array.fileEndingPdf: return R.drawable.icon_small_pdf;
		default: return R.drawable.icon_small_unknow;
		}
	}
}
