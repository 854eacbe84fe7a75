/*
 * Checks that CoreZip.init extracts a one-entry zip under files/update, keeping the entry's path.
 * It also checks that MD5Utils.getFileMD5 returns a file's whole digest as 32 lower-case hex
 * digits. The test runs on the plain RobolectricTestRunner, without AppTestCase.
 */
package com.tellania.yidaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tellania.yidaticket.utils.CoreZip;
import com.tellania.yidaticket.utils.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core update package: unzipped into files/update on a first start, and hashed whole. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePackageTest {

	@Test
	public void packageUnzippedAndHashed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File zip = new File(app.getCacheDir(), "new-core.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/core.txt"));
			out.write("core".getBytes("UTF-8"));
		}
		CoreZip.getInstance(app).init(zip.getPath(), true);
		assertTrue(new File(app.getFilesDir(), "update/assets/core.txt").isFile());

		// a digest that begins with a zero byte keeps its 32 hex digits
		byte[] content;
		byte[] digest;
		int i = 0;
		// Tries "file 0", "file 1" and so on until the MD5 digest starts with a zero byte, roughly
		// one input in 256. The expected hex then begins with "00", which a conversion that drops
		// leading zeros would lose.
		do {
			content = ("file " + i++).getBytes("UTF-8");
			digest = MessageDigest.getInstance("MD5").digest(content);
		} while (digest[0] != 0);
		File file = new File(app.getCacheDir(), "zero.bin");
		Files.write(file.toPath(), content);
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// %02x on a Byte gives two digits, with negative values taken as unsigned, so each
			// byte adds exactly two characters.
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), MD5Utils.getFileMD5(file.getPath()));
	}
}
