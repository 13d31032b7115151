package com.talvetro.gamecenter.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers.
 */
public class Utils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Reads the whole file as UTF-8 text. Returns null when it cannot be read.
	 */
	public static String readSimplelyFile(File file) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(new FileInputStream(file), out);
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces the file's content with data. Returns false when it cannot be written.
	 */
	public static boolean writeSimplyFile(File file, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies in to out, then closes both, also when the copy fails.
	 */
	public static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
			out.close();
		}
	}

	/**
	 * Extracts the zip file into outDir, creating the folders it needs. Existing files are
	 * overwritten. A file that holds no entry, such as an error page, throws an IOException.
	 */
	public static void unZipFolder(String zipPath, String outDir)
			throws Exception {
		File root = new File(outDir);
		if (!root.exists() && !root.mkdirs()) {
			throw new IOException("Cannot create " + outDir);
		}
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				throw new IOException("Not a zip: " + zipPath);
			}
			byte[] buffer = new byte[BUFFER_SIZE];
			for (; entry != null; entry = zis.getNextEntry()) {
				File target = new File(root, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(target);
				try {
					int count;
					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
				} finally {
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
