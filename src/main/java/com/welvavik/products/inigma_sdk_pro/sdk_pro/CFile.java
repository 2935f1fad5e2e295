/*
 * Reads or writes a whole file in the app's private storage in one call. Failures come back as
 * null or false rather than as exceptions.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small file in the app's private files folder (the engine's licence).
 */
public class CFile {

	/** The file's bytes, or null when it is missing or unreadable. */
	public static byte[] Load(Context context, String name) {
		try (FileInputStream in = context.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4 KiB chunks until read reports the end of the stream; an empty file gives
			// an empty array, not null.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Null data removes the file. */
	public static boolean Save(Context context, String name, byte[] data) {
		if (data == null) {
			// Returns deleteFile's answer, which is false when there was no file to remove.
			return context.deleteFile(name);
		}
		// MODE_PRIVATE replaces any earlier content.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
