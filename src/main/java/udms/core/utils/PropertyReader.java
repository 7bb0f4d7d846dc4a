/*
 * Looks up one key in a properties file, reopening and reparsing the file on every call so that
 * edits are picked up. The path is one static shared by all callers, so setPath changes every
 * later lookup. A missing file is logged and yields null.
 */
package udms.core.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyReader {
	
	private static String CONf_PATH = "conf/udms.properties";
	
	static Logger logger = Logger.getLogger(PropertyReader.class);
	
	public static void setPath(String path) {
		CONf_PATH = path;
	}
	
	public static String getProperty(String propertyName) {
		Properties prop = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(CONf_PATH);
		} catch (FileNotFoundException e) {
			logger.error(e.getMessage());
			return null;
		}
		try {
			// A read error is logged, and the lookup still runs on whatever was loaded.
			prop.load(fis);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		String result = prop.getProperty(propertyName);
		try {
			fis.close();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return result;
	}
}
