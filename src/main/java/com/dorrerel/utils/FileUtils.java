/*
 * Static helpers for image files: re-saving an image as JPEG, turning a file or content Uri into a
 * path, and reading a downsampled bitmap for display.
 */
package com.dorrerel.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * 把图片重新压缩为 JPEG 存到 dst
	 * 
	 * @return 成功返回 true
	 */
	public static boolean saveImage(String src, String dst) {
		if (src == null) {
			return false;
		}
		// Decodes at full size. Returns false when the file cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			return false;
		}
		FileOutputStream out = null;
		try {
			File file = new File(dst);
			if (file.getParentFile() != null) {
				// The result of mkdirs is ignored. If the directory is still missing, opening the
				// stream fails and the catch returns false.
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			// JPEG at quality 80. The result is compress's own return value, and the stream is
			// closed in finally.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 由 file 或 content 的 Uri 得到文件路径, 得不到时返回 null
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri with no scheme is treated as a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		// Any scheme other than file or content, such as http, gives null.
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				// getColumnIndex returns -1 when the DATA column is missing, and path then stays
				// null.
				if (index > -1) {
					path = cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 按宽高缩小读入图片, 失败返回 null
	 */
	public static Bitmap readBitMap(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// An unreadable file leaves the dimensions at 0 or below, and the method returns null.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// Doubles the sample size while the halved image still covers the target. For a 4000x3000
		// image and a 160x160 target, the size goes 2, 4, 8, 16 and then stops because 4000/32 =
		// 125 < 160. The result is 250x187, never smaller than the target.
		while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
