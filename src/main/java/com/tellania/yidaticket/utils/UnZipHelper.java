/*
 * Extracts a zip archive into a directory. It creates directories for directory entries and for
 * the parents of file entries, and copies each file entry in 1024-byte blocks. Every output path
 * goes through resolveEntry, which rejects names whose canonical path lies outside the output
 * directory. Returns true on success and false on any exception, including a rejected name; files
 * already written before the failure stay on disk.
 */
package com.tellania.yidaticket.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipHelper {
	public static final String TAG = "UnZipHelper";

	public static boolean unZip(String zipFilePath, String outputDirectory) {
		Debug.log(TAG , "+++zipFilePath." + zipFilePath+" outputDirectory." + outputDirectory);
		ZipInputStream zipInputStream = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(zipFilePath);
			// The CRC32 runs over the raw archive bytes, not the extracted data, and its value is
			// only logged.
			CheckedInputStream checkedInputStream = new CheckedInputStream(
					fileInputStream, new CRC32());
			zipInputStream = new ZipInputStream(
					checkedInputStream);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					zipInputStream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String name = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					Debug.log(TAG, "create.dir." + name);

					File decompressDirFile = resolveEntry(outputDirectory, name);
					if (!decompressDirFile.exists()) {
						decompressDirFile.mkdirs();
					}

				} else {
					// Parent directories are split on File.separator, which is "/" on Android and
					// matches zip entry names.
					int lastIndex = name.lastIndexOf(File.separator);
					Debug.log(TAG, "lastIndex." + lastIndex);

					if (-1 != lastIndex) {
						String dir = name.substring(0, lastIndex);
						Debug.log(TAG, "dir." + dir);
						File parentDir = resolveEntry(outputDirectory, dir);

						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
					}

					Debug.log(TAG, "create.file." + name);

					int count;
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resolveEntry(outputDirectory, name)));
					try {
						byte data[] = new byte[1024];
						// Reads end at -1 when the current entry ends, because ZipInputStream
						// reports end of entry there, so each output file gets only its own
						// entry's bytes.
						while ((count = bufferedInputStream.read(data)) != -1) {
							bos.write(data, 0, count);
						}
					} finally {
						bos.close();
					}
				}

			}
			bufferedInputStream.close();

			Debug.log(TAG, "---Checksum." + checkedInputStream.getChecksum().getValue());
			return true;

		} catch (Exception e) {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException ignored) {
				}
			}
			// Returns false without logging the cause.
			return false;
		}
	}

	/**
	 * Both paths are canonicalized, so "..", "." and symbolic links are resolved before they are
	 * compared; e.g. the name "../x" resolves to the parent of the output directory and throws.
	 * The prefix gets a trailing separator, so a sibling such as "out2" is not accepted as inside
	 * "out". The returned File is the uncanonicalized target.
	 */
	private static File resolveEntry(String outputDirectory, String name) throws IOException {
		String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
		File target = new File(outputDirectory + File.separator + name);
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry outside output directory: " + name);
		}
		return target;
	}
}
