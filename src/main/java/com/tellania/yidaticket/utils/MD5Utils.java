/*
 * Computes lowercase hexadecimal MD5 digests, either of a string's UTF-8 bytes or of a file's
 * contents read in 1024-byte blocks. Both paths end in toHexString, which turns the 16 digest
 * bytes into 32 characters. The public methods report failure by returning null and printing the
 * stack trace instead of throwing.
 */
package com.tellania.yidaticket.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	/**
	 * Chunk size used when feeding an in-memory byte array to the digest.
	 */
	private static final int READ_LIMITED = 8192;
	private static final char[] HEX_DIGITS_LOWER_CASE = new char[] { '0',
			'1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };
	private static final String UTF_8 = "UTF-8";
	private static final String MD5 = "MD5";

	/**
	 * 字符的md5值，返回小写
	 */
	public static String createMD5String(String text) {
		String md5Hex = null;
		if (text != null) {
			try {
				byte[] btInput = text.getBytes(UTF_8);
				// If createMD5byte returns null because MD5 is unavailable, toHexString throws on
				// the null array, and the generic catch leaves md5Hex null.
				md5Hex = toHexString(createMD5byte(btInput));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return md5Hex;
	}

	private static byte[] createMD5byte(byte[] btInput) {
		byte[] digestBytes = null;
		try {
			MessageDigest md5Digest = MessageDigest.getInstance(MD5);
			int inputLength = btInput.length;
			// Ceiling division. An empty array still gives one chunk, because -1 / 8192 truncates
			// to 0, so the digest of zero bytes is returned. For 20000 bytes, 19999 / 8192 + 1 = 3
			// chunks: offsets 0 and 8192 with length 8192 each, then offset 16384 with length
			// 3616.
			int chunkCount = (inputLength - 1) / READ_LIMITED + 1;
			for (int i = 0; i < chunkCount; i++) {
				if (1 == chunkCount) {
					md5Digest.update(btInput, 0, inputLength);
				} else if (chunkCount - 1 == i) {
					md5Digest.update(btInput, i * READ_LIMITED, inputLength - i
							* READ_LIMITED);
				} else {
					md5Digest.update(btInput, i * READ_LIMITED, READ_LIMITED);
				}
			}
			digestBytes = md5Digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digestBytes;
	}

	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		int ilen = b.length;
		for (int i = 0; i < ilen; i++) {
			// Masking before the shift keeps a negative byte from sign-extending into a negative
			// index; the byte 0xAB yields 'a' and then 'b'.
			sb.append(HEX_DIGITS_LOWER_CASE[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS_LOWER_CASE[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String getFileMD5(String path) {
		String ret = null;
		File file = new File(path);

		// Directories and missing paths skip hashing and return null.
		if (file.isFile()) {
			MessageDigest digest = null;
			FileInputStream in = null;
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance(MD5);
				in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ignored) {
				}
				// Any open or read failure returns null after the stream is closed.
				return ret;
			}

			ret = toHexString(digest.digest());
		}
		return ret;
	}
}
