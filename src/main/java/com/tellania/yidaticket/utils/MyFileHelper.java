/*
 * Plain file utilities: a byte-stream copy between two paths and a depth-first recursive delete.
 */
package com.tellania.yidaticket.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyFileHelper {
	public static boolean cpFile(Context context, String fromFileName, String toFileName) {
		boolean isSuccess = false;
		InputStream in = null;
		OutputStream out = null;
		try {
		    in = new FileInputStream(fromFileName);
		    // Opening the output truncates any existing file at toFileName. An IOException partway
		    // through returns false and can leave a partial output file.
		    out = new FileOutputStream(toFileName);
	
		    byte []buffer = new byte[1444];
		    int byteread = 0; 
		    while ((byteread = in.read(buffer)) != -1) {
		    	out.write(buffer, 0, byteread);
		    }
		    // Reached only after every byte read has been written.
		    isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
		    if (in != null) {
		        try {
	                in.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
	
		    if (out != null) {
		        try {
	                out.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}

		return isSuccess;
	}


	/**
	 * Children are deleted before their directory, since delete fails on a non-empty directory. A
	 * path that is neither a file nor a directory is left alone, and delete results are ignored.
	 */
	public static void recursionDeleteFile(File file){
		//如果是文件，则删除文件
		if(file.isFile()){
			file.delete();
		}else if(file.isDirectory()){
			//如果是目录
			File[] files=file.listFiles();
			// listFiles returns null on an I/O error; in that case only the directory itself is
			// attempted.
			if(files==null||files.length==0){
				//文件夹下没有文件，直接删除根目录
				file.delete();
			}else{
				//遍历文件夹中的文件
				for(File childFile : files){
					recursionDeleteFile(childFile);
				}
				//删除文件夹
				file.delete();
			}
		}
	}
}
