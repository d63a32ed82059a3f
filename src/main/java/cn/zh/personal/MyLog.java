/*
 * Static logging helper: each level method passes its tag and message to doLog, which sends them
 * to Android's Log at the matching level and, when file writing is on, appends a timestamped line
 * to a log file under CMTool.MY_ROOT_DIR. The File, FileWriter and PrintWriter are created on the
 * first write and kept in static fields, so every later call in the process reuses one appending
 * writer.
 */
package cn.zh.personal;

import android.os.Environment;
import android.util.Log;

import cn.zh.app.CMTool;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLog 
{
	static private Boolean SWITCH_LOG = true;
	static private Boolean SWITCH_WRITE_TO_FILE = true;
	static private String LOG_FILE_NAME = "log.txt";
	
	static private File m_fileLog = null;
	static private FileWriter m_fileWriter = null;	
	static private PrintWriter m_printWriter = null;

	static private SimpleDateFormat m_sdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	
	public static void w(String szTag, String szMsg)
    {
		doLog(szTag, szMsg, 'W');
    }
	
	public static void e(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'E');
	}
	
	public static void d(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'D');
	}
	
	public static void i(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'I');
	}
	
	public static void v(String szTag, String szMsg)
	{
		doLog(szTag, szMsg, 'V');
	}
	
	private static void doLog(String szTag, String szMsg, char charType)
	{
		if (SWITCH_LOG)
		{
			switch (charType)
			{
				case 'D':
					Log.d(szTag, szMsg);
					break;
					
				case 'E':
					Log.e(szTag, szMsg);
					break;
					
				case 'I':
					Log.i(szTag, szMsg);
					break;
					
				case 'W':
					Log.w(szTag, szMsg);
					break;
					
				default:
					Log.v(szTag, szMsg);
					break;
			}
			
			if (SWITCH_WRITE_TO_FILE)
			{
				writeLogtoFile(charType, szTag, szMsg);
			}
		}
	}
	
	/**
	 * The FileWriter opens in append mode, so lines from earlier runs stay in the file. Exceptions
	 * from opening or writing are printed and swallowed, so a logging call never throws to its
	 * caller.
	 */
	private static void writeLogtoFile(char charType, String szTag, String szText)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
			if (m_fileLog == null)
			{
				m_fileLog = new File(CMTool.MY_ROOT_DIR + "/" + LOG_FILE_NAME);				
			}
			
			try
			{
				if (m_fileWriter == null)
				{
					m_fileWriter = new FileWriter(m_fileLog, true);					
				}
				
				if (m_printWriter == null)
				{
					m_printWriter = new PrintWriter(m_fileWriter, true);
				}
				
				// A line is timestamp, level letter, tag in angle brackets, then text; %C
				// upper-cases the letter, so a charType of 'w' prints as 'W'.
				String szMsg = String.format("%s %C:<%s> %s", m_sdfLog.format(new Date()), charType, szTag, szText);
				
				m_printWriter.println(szMsg);
				m_printWriter.flush();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
        }
		else
		{
			// storage gone: drop the writers so they are reopened once it is mounted again
			m_fileLog = null;
			m_fileWriter = null;
			m_printWriter = null;
		}
	}
}
