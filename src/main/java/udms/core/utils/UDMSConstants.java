/*
 * Holds two shared integer constants named for a scanner.
 */
package udms.core.utils;

public class UDMSConstants {
	public static final int  SCANNER_INTEVAL = 500;
	public static final int SCANNER_RETRY_TIME = 3;
}
