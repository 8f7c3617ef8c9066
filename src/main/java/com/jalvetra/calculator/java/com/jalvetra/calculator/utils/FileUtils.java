/*
 * Keeps a short history of strings in the app-private file calculator.txt, each entry preceded by
 * "&". readFile returns the whole file as text, and writeFile(String) appends one entry.
 * writeFile(String, int) rebuilds the file: it reads it, appends the new entry, clears it and
 * writes back only the newest entries in their original order.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtils {

	private Context mContext;
	
	private static final String FILE_NAME = "calculator.txt";
	
	public FileUtils(Context context) {
		mContext = context;
	}
	
	/** 
	 *  读文档
	 */
	public String readFile(){
		// Any failure, such as the file not existing yet, is printed and leaves the result as "".
		String res = "";
		try {
			FileInputStream fin = mContext.openFileInput(FILE_NAME);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	/** 
	 *  写文档,先把原来的文档读进来，再追加
	 *  count:只保留最近的count条记录。
	 */
	public void writeFile(String str,int count){
		String tempString=null;
		tempString = readFile();
        if(tempString==null){
        	tempString = str;
        }
        else
        	tempString = readFile()+"&"+str;
		// The file starts with "&", so the split's first element is an empty string. For example,
		// file "&1+1&2*3", str "4-1" and count 2 split to ["", "1+1", "2*3", "4-1"], keep "4-1"
		// and "2*3", and rewrite "&2*3&4-1".
		String[] strs = tempString.split("&");
		clear();
		int len = strs.length;
		int sum = 0;
		// The buffer has ten slots, so count above ten is beyond what it holds. Unfilled slots
		// stay null.
		String[] sbBuffer = new String[10];
		for(int i= len-1; i>=0;i--){
           sbBuffer[sum] = strs[i];
		   sum++;
		   if(sum == count){
			   Log.v("sunlei",""+sum);
			   break;
		   }
		}
		int len_temp = sbBuffer.length;
		// Writing from the last slot to the first restores oldest-first order. Null and empty
		// slots are skipped by writeFile(String).
		for(int i= len_temp-1; i>=0;i--){
			Log.v("sunlei",""+i);
			writeFile(sbBuffer[i]);
		}
	}
	
	/** 
	 *  写文档。直接把字符串追加到calculator.txt后面
	 */
	public void writeFile(String str){
		if(str==null||"".equals(str))
			return;
		else
		try {
			FileOutputStream fout = mContext.openFileOutput(FILE_NAME, mContext.MODE_APPEND);
			fout.write("&".getBytes());
			byte[] bytes = str.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 *  清空文档
	 */
	public void clear(){
		try {
			// Opening in MODE_PRIVATE without append truncates the file, so writing zero bytes
			// empties it.
			FileOutputStream fout = mContext.openFileOutput(FILE_NAME, mContext.MODE_PRIVATE);
			byte[] bytes = new byte[0];
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
