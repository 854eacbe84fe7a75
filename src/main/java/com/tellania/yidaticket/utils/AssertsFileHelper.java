/*
 * Copies one asset into destDirPath under the same name, streaming through a fixed buffer, and
 * returns false if opening, reading or writing throws IOException. The destination directory must
 * already exist; both streams are closed in finally, and a failed copy can leave a partial file.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssertsFileHelper {
	
	public static boolean cpFile(Context context, String assetFileName, String destDirPath) {
		boolean isSuc = true;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = context.getAssets().open(assetFileName);
			outputStream = new FileOutputStream(destDirPath + File.separator + assetFileName);
			byte[] buffer = new byte[1444];
	        int byteread = 0;
	        // Writes only the bytes read on each pass.
	        while ((byteread = inputStream.read(buffer)) != -1) {
	            outputStream.write(buffer, 0, byteread);
	        }
		} catch (IOException e) {
			e.printStackTrace();
			isSuc = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuc;
	}

}
