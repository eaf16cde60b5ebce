/*
 * Writes string bytes to one log file under external storage: initFile opens it, write appends
 * while it is open, and releaseFile flushes and closes it.
 */
package com.talvivan.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Logger {

	FileOutputStream m_fos = null;

	public void initFile(String path, String fileName) {
		// Closes any earlier stream first, so only one is open.
		releaseFile();

		File logDir = new File(Environment.getExternalStorageDirectory()
				+ "/" + path + "/");
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		try {
			File logFile = new File(logDir, fileName);
			// Truncates an existing file; on failure m_fos stays null and writes are ignored.
			m_fos = new FileOutputStream(logFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void write(String strData) {
		try {
			if (m_fos != null) {
				m_fos.write(strData.getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void releaseFile() {
		if (m_fos != null) {
			try {
				m_fos.flush();
				m_fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_fos = null;
		}

	}

}
