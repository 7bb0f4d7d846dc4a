/*
 * Static helpers for file names, copying streams and spotting zip files by their first bytes.
 * removeAt and addAt unwrap and wrap a name in the @'...' form.
 */
package udms.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import udms.core.repository.exception.FilePathFormatException;

public final class FileNameUtil {
	
	private FileNameUtil(){
		
	}
	
	public static String removeAt(String src) throws FilePathFormatException{
		// The greedy group ends at the last quote, so "@'a'b'" gives "a'b"; the match can begin
		// anywhere in the string.
		Pattern pattern = Pattern.compile("@'(.*)'");
		Matcher matcher = pattern.matcher(src);
		if(!matcher.find()){
			throw new FilePathFormatException();
		}
		System.out.println(matcher.group(1));
		return matcher.group(1);
	}
	
	public static String addAt(String src){
		return ("@'" + src + "'");
	}
	
	public static String getExtName(String name){
		if(!name.contains(".")){
			return "";
		}
		// Takes only the last extension, e.g. "a.tar.gz" gives "gz".
		return name.substring(name.lastIndexOf('.') + 1);
	}
	
    private static final int BUFFER_SIZE = 8*1024;  
	/**
	 * Closes both streams even when a read or write fails; the output is still closed if closing
	 * the input throws.
	 */
	public static void writeTo(InputStream inputStream, OutputStream outputStream) throws IOException{
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		try {
			while((n = inputStream.read(buffer)) !=-1){
				outputStream.write(buffer, 0, n);
			}
		} finally {
			try {
				inputStream.close();
			} finally {
				outputStream.close();
			}
		}
	}
	
	private final static String FILE_SEPARATOR = System.getProperty("file.separator");
	
	public static String joinFile(String filePath, String fileName){
		if(!filePath.endsWith(FILE_SEPARATOR)){
			filePath += FILE_SEPARATOR;
		}
		// For example, "data" and "x.txt" give the absolute path of "data", one separator, then
		// "x.txt".
		return new File(filePath).getAbsolutePath() + FILE_SEPARATOR + fileName;
	}
	
	/**
	 * Packs bytes big-endian into an int, e.g. {0x01, 0x02} gives 0x0102. Beyond four bytes,
	 * earlier bytes shift out and only the last four count.
	 */
	public static int bytesToHex(byte[] src){
		int hex = 0;
		for (int i = 0; i < src.length; i++) {
			hex = hex<<8;
			hex += src[i] & 0xFF;
		}
		return hex;
    }
	
	 /** 
     * check if the file is zip format
     *      */  
   public static boolean isZipFile(File file) throws IOException {  
       boolean result = false;  
       FileInputStream is = null;  
       // create input stream to read file  
       is = new FileInputStream(file);  
       // A file shorter than four bytes leaves zeros in the unread slots, so the value cannot
       // match.
       byte[] b = new byte[4];  
       try {
       // get the first 4 bytes.  
       is.read(b);  
       } finally {
       is.close();  
       }
       // to identify if it is zip format by checking the first 4 bytes with Magic Num: 0x504B0304  
       if(FileNameUtil.bytesToHex(b)==0x504B0304){
    	   return true;
       }
       return result;
   }
	
	public static void main(String[] args) throws FilePathFormatException, IOException {
		System.out.println(FileNameUtil.isZipFile(new File("d:/pig/CEDDExtractor.rar")));
	}
}
