/*
 * Builds paths under the external storage root and creates, checks or fills files there.
 * writeToSDPATHFromInput makes the directory, then the file, then copies the stream into it in
 * 1024-byte chunks, and returns null if any step throws.
 */
package cn.zh.view;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Ends with a slash, so names given to the methods below are relative, e.g. "docs/a.txt".
	 */
	private String SDPATH = null;

	public FileUtils() {
		// 得到当前外部存储设备的目录( /SDCARD )
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File createFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// If the file already exists, nothing is created and the existing file is returned.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param fileName
	 */
	public File createDir(String fileName) throws IOException {
		File dir = new File(SDPATH + fileName);
		// mkdir makes only the last directory, so its parent must already exist.
		dir.mkdir();
		return dir;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 */
	public boolean isExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File writeToSDPATHFromInput(String urlStr, String path,
			String fileName, InputStream input) {
		File file = null;
		OutputStream output = null;
		byte buffer[] = new byte[1024];
		int temp = 0;
		try {
			// 创建一个目录 如果你想创建许多目录的话 你可以用mkdirs()
			createDir(path);
			// Path and name are joined as they are, so path needs a trailing slash: "dl/" +
			// "a.txt".
			file = createFile(path + fileName);
			output = new FileOutputStream(file);
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Deletes the partial file, so a null return signals failure.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			// Only the output is closed here; the input stream stays open for the caller.
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
