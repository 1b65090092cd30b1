/*
 * Two static helpers for images. thumbUrl derives a thumbnail URL by prefixing the last path
 * segment with "thumb_". saveBitmap2file writes a Bitmap as a JPEG into an "askprice" folder on
 * external storage and returns its path.
 */
package com.dorrerel.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

	/**
	 * 把图片地址转换成对应的缩略图的地址
	 */
	public static String thumbUrl(String fullUrl) {
		String result = fullUrl;
		if (!TextUtils.isEmpty(fullUrl)) {
			StringBuffer sb = new StringBuffer(fullUrl);
			int lastSlash = sb.lastIndexOf("/");
			
			if (lastSlash == -1) {
				result = null;
			} else {				
				sb.insert(lastSlash + 1, "thumb_");
				result = sb.toString();
			}
		}
		return result;
	}
	
	/**
	 * 保存bitmap到文件上
	 */
    public static String saveBitmap2file(Bitmap bmp, String filename) {
            
                // Writes bmp as a JPEG at quality 100 to <external storage>/askprice/filename,
                // overwriting any existing file. Returns that path, or null when the file cannot be
                // opened or compress reports failure.
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            
                int quality = 100;
            
                OutputStream stream = null;
            
                  
            
                String dir = Environment.getExternalStorageDirectory()+"/askprice/";
            
                File dirFile = new File(dir ); 
                      
                if(!dirFile.exists()){
            
                      // mkdir creates only this last folder and its result is not checked; if
                      // creation fails, the FileOutputStream below throws and the method returns
                      // null.
                      dirFile.mkdir();
                }
            
                  
            
                String localPath = dirFile.getAbsolutePath() + "/" + filename;
            
                  
            
                File f = new File(localPath);
            
                try {
                        stream = new FileOutputStream(f);
                      } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                      }
            
                  Log.e("log","stream:" + stream);
                  boolean saved = bmp.compress(format, quality, stream);
                  // The stream is closed whatever compress returned; a close error is only logged
                  // and does not change the result.
                  try {
                        stream.close();
                  } catch (IOException e) {
                        e.printStackTrace();
                  }
                  if (saved) {  
                  // Rebuilt from the storage directory string; it names the same file as
                  // localPath.
                  return (Environment.getExternalStorageDirectory()+"/askprice/")+filename;
                } 
            
                 return null;
            
    }
	
}
