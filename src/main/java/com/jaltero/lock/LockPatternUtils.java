/*
 * Stores one salted MD5 hex string per account and checks drawn patterns against it. Callers must
 * call changeFilePath before saving or checking, because every other method works on the file it
 * selects. Until then savedPatternExists reports false.
 */
package com.jaltero.lock;

import android.content.Context;

import com.wj.manager.CommonManager;
import com.jaltero.yq.unit.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 手势密码按账号存成文件（files/gesture_账号），文件内容为图案（点序号串）加盐的MD5
 */
public class LockPatternUtils {
	private File file;

	/**
	 * 切换到该账号的手势密码文件
	 */
	public void changeFilePath(Context context, String account) {
		file = new File(context.getFilesDir(), "gesture_" + account);
	}

	/**
	 * 当前账号是否已设置手势密码（尚未切换账号时为否）
	 */
	public boolean savedPatternExists() {
		// A missing file has length 0, so "never saved" and "empty file" both read as not set.
		return file != null && file.length() > 0;
	}

	/**
	 * 保存当前账号的手势图案，成功返回true
	 */
	public boolean saveLockPattern(String pattern) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(encode(pattern).getBytes());
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 图案与当前账号保存的一致时返回true
	 */
	public boolean checkPattern(String pattern) {
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			byte[] saved = new byte[(int) in.length()];
			in.readFully(saved);
			in.close();
			return encode(pattern).equals(new String(saved));
		} catch (IOException e) {
			return false;
		}
	}

	private static String encode(String pattern) {
		// Changing Constants.MD5SALT changes every hash, so previously saved gestures no longer
		// match.
		return CommonManager.MD5Encode(Constants.MD5SALT + pattern);
	}
}
