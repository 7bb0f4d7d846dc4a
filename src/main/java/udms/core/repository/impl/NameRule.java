/*
 * Validates names: 1 to 32 characters, only ASCII letters, digits and underscores, and no leading
 * digit; "_a1" passes, while "1a" or a 33-character name throws IllegalNameException.
 */
package udms.core.repository.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import udms.core.repository.exception.IllegalNameException;

public class NameRule {
	private static int length = 32;

	public static void checkName(String name) throws IllegalNameException{

		if (name == null || name.length() == 0 || name.length() > length){
			throw new IllegalNameException(name);
		}
		else{
			char c = name.charAt(0);
			Pattern p = Pattern.compile("^[0-9a-zA-Z_]{1,}$");// only digits, letters and underscores
			Matcher m = p.matcher(name);
			if (c>= '0' && c <= '9' || !m.find()){
				throw new IllegalNameException(name);
			}

		}
	}

}
