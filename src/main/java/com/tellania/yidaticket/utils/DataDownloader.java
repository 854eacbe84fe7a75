/*
 * Downloads an update archive over HTTP into the app's files directory in fixed-size byte ranges
 * and checks it by MD5 before giving it its final name. startDownload drives the sequence: it
 * empties the update directory, asks the server for the content length, fetches each range into a
 * temporary file, compares that file's MD5 with the expected value, and only then renames it to
 * core.zip. If any step fails, startDownload returns false and the rename is skipped.
 */
package com.tellania.yidaticket.utils;

import com.tellania.yidaticket.ui.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataDownloader {
	String mDownloadUrl,mMd5;
	
	/**
	 * Resolved once, when the class is initialised; FILE_DIR is the update subdirectory beneath
	 * it.
	 */
	public static final String UNZIP_FILE_DIR = MyApplication.getApplication().getFilesDir().getPath();
	public static final String FILE_DIR = UNZIP_FILE_DIR+File.separator+"update";
	public static final String FILE_NAME = "core.zip";
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	/**
	 * Read by both getFileSize and downloadSector: when true, the connection goes to the gateway
	 * address and the real host is sent in X-Online-Host.
	 */
	boolean mUseCmwap;
	/**
	 * Each ranged request covers 524288 bytes.
	 */
	final static int DOWNLOAD_SECTOR_SIZE = 1024 * 512;
	
	public DataDownloader(String md5, String url){
		this.mMd5 = md5;
		this.mDownloadUrl = url;
	}
	
	/**
	 * Returns true only when every step succeeds. A size of 0 or -1 (exception, non-200 reply or
	 * no length header) stops the run before any range is fetched.
	 */
	public boolean startDownload(){
		boolean isDownloadSuccess = false;
		if(initFileEnvironment()){
			int size = getFileSize(mDownloadUrl);
			if(size > 0){
				
				String tempFilePath = FILE_DIR+File.separator+FILE_NAME+TEMP_FILE_SUFFIX;
				if(downloadFile(mDownloadUrl, size, tempFilePath, mMd5)){
					
					String updateFilePath=FILE_DIR+File.separator+FILE_NAME;
					renameTempFile(tempFilePath, updateFilePath);
					isDownloadSuccess=true;
				}
			}
		}
		return isDownloadSuccess;
		
	}
	
	/**
	 * Leaves FILE_DIR existing and empty: it creates the directory when missing, otherwise deletes
	 * its contents but keeps the directory (deleteRoot false). A reported failure returns false,
	 * which aborts startDownload.
	 */
	boolean initFileEnvironment(){
		boolean isInit = false;
		File file = new File(FILE_DIR);
		if(!file.exists()){
			if(file.mkdirs())
				isInit = true;
		}
		else{
			FileOperationHelper helper = new FileOperationHelper();
			if(helper.deletePath(FILE_DIR, false)!=FileOperationHelper.FO_FAILED)
				isInit = true;
		}
		return isInit;
	}
	
	/**
	 * Sends a GET only to read Content-Length and disconnects without reading the body. Returns 0
	 * on any exception or non-200 status, and can return -1 when the server sends no length.
	 */
	int getFileSize(String strUrl){
		int fileSize = 0;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = null;
			String host = url.getHost();
			String connectAddress = strUrl;
			if (mUseCmwap) {
				// route through the cmwap gateway
				String file = url.getFile();
				String protocol = url.getProtocol();
				connectAddress = protocol + "://" + "10.0.0.172" + file; 
			} 
			URL connectUrl = new URL(connectAddress);
			conn = (HttpURLConnection) connectUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			if (mUseCmwap) 
				conn.setRequestProperty("X-Online-Host", host);
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", strUrl);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty(
		        "User-Agent",
		        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; "
		                + "Trident/4.0; .NET CLR 1.1.4322; "
		                + ".NET CLR 2.0.50727; .NET CLR 3.0.04506.30; "
		                + ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			HttpConnectHelper.getHttpResponseHeader(conn);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fileSize = conn.getContentLength();
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileSize;
	}
	
	/**
	 * Example: fileSize 1,200,000 gives sectorNum 2 and excessSectorSize 151,424, so the ranges
	 * are 0-524287, 524288-1048575 and 1048576-1199999. The first failing range ends the method.
	 * Success then rests on the MD5 comparison, so a null expected MD5 gives false.
	 */
	boolean downloadFile(String strUrl, int fileSize,String fileSavePath,String fileMd5){

		boolean isDownloadSuccess = false;
		File f = new File(fileSavePath);
		// Removes a leftover temporary file so that stale bytes beyond the new length cannot stay
		// behind and change the MD5.
		if(f.exists())
			f.delete();
		File saveFile =  new File(fileSavePath);
		
		int sectorNum = fileSize / DOWNLOAD_SECTOR_SIZE;
		// how many byte there are in the last sector.
		int excessSectorSize = fileSize % DOWNLOAD_SECTOR_SIZE;
		
		boolean isSectorDone = true;
		
		for(int i = 0; i < sectorNum; ++ i) {			
			int startPos = i * DOWNLOAD_SECTOR_SIZE;
			int endPos = startPos + DOWNLOAD_SECTOR_SIZE - 1;
			
			isSectorDone = downloadSector(strUrl, startPos, endPos, saveFile);
			if(!isSectorDone){
				return isDownloadSuccess;
			}
			
		}
		
		// If some bytes are left, download them here.
		if(excessSectorSize > 0) {
			
			int startPos = fileSize - excessSectorSize;
			int endPos = fileSize - 1;

			isSectorDone = downloadSector(strUrl, startPos, endPos, saveFile);
			if(!isSectorDone){
				return isDownloadSuccess;
			}
		}
		
		// The file exists only if at least one range opened it for writing.
		if(f.exists()){
			
			String downloadedMd5 =MD5Utils.getFileMD5(fileSavePath);
			if(downloadedMd5.equalsIgnoreCase(fileMd5))
				isDownloadSuccess = true;
		}
		
		return isDownloadSuccess;
	}
	
	/**
	 * Requests the inclusive byte range startPos..endPos and writes the reply at offset startPos,
	 * so each range lands in its own place in saveFile. Mode "rwd" writes content synchronously to
	 * the device. Any exception returns false, and the file and stream are closed in both cases.
	 */
	boolean downloadSector(String strUrl, int startPos, int endPos, File saveFile){
		boolean isDownloadSuccess = true;
		RandomAccessFile randomFile = null;
		InputStream is = null;
		HttpURLConnection http = null;
		try {
			URL url = new URL(strUrl);
			String host = url.getHost();
			String connectAddress = strUrl;
			if (mUseCmwap) {
				// route through the cmwap gateway
				String file = url.getFile();
				String protocol = url.getProtocol();
				connectAddress = protocol + "://" + "10.0.0.172" + file; 
			} 
			URL connectUrl = new URL(connectAddress);
			http= (HttpURLConnection) connectUrl.openConnection();
			http.setConnectTimeout(5000);
			http.setRequestMethod("GET");
			http.setRequestProperty("Accept", "*/*");
			if (mUseCmwap) 
				http.setRequestProperty("X-Online-Host", host);
			http.setRequestProperty("Accept-Language", "zh-CN");
			http.setRequestProperty("Referer", strUrl);
			http.setRequestProperty("Charset", "UTF-8");

			http.setRequestProperty("Range", "bytes=" + startPos + "-"
					+ endPos);

			http.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; "
							+ "Trident/4.0; .NET CLR 1.1.4322; "
							+ ".NET CLR 2.0.50727; .NET CLR 3.0.04506.30; "
							+ ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			http.setRequestProperty("Connection", "Keep-Alive");

			randomFile = new RandomAccessFile(saveFile, "rwd");
			is = http.getInputStream();

			byte[] buffer = new byte[1024];
			randomFile.seek(startPos);

			int len = -1;
			while ((len = is.read(buffer, 0, 1024)) != -1){
				randomFile.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isDownloadSuccess=false;
		}
		try {
			if(randomFile != null){
				randomFile.close();
			}

			if(is != null){
				is.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return isDownloadSuccess;
	}
	/**
	 * Moves the verified temporary file to its final name in the same directory.
	 */
	void renameTempFile(String tempFilePath,String updateFilePath){
		File temp = new File(tempFilePath);
		temp.renameTo(new File(updateFilePath));
	}
	
}
