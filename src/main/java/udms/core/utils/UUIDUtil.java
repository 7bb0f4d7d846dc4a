/*
 * Finds the hex midpoint of two UUID strings and uses it to cut the range between two IDs into
 * evenly spaced boundary keys. getMiddleUUID strips the dashes and splits each 32-digit value into
 * eight 4-digit groups. It then halves the groups from left to right through getMiddleHex, passing
 * the odd bit of each group on to the next one. getNumSplits seeds a list of num+1 builders with
 * the ordered ends, and fillMiddleInList bisects the index range recursively to fill the middle
 * entries. main builds HBase start and end key pairs from sample IDs.
 */
package udms.core.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

public class UUIDUtil {
	static Logger logger = Logger.getLogger(UUIDUtil.class);
	public static String toPlainString(UUID uuid) {
		// Drops dashes by splitting and concatenating, e.g. "ab-cd" becomes "abcd".
		String[] uuidStrs = uuid.toString().split("-");
		String newString = "";
		for (String uuidStr : uuidStrs) {
			newString += uuidStr;
		}
		return newString;
	}
	
	public static String toPlainString(String str) {
		String[] uuidStrs = str.split("-");
		String newString = "";
		for (String uuidStr : uuidStrs) {
			newString += uuidStr;
		}
		return newString;
	}
	
	/**
	 * every item is 4 hex digits, 16 bits
	 */
	public static List<String> toStringList(UUID uuid) {
		List<String> strs = new ArrayList<String>();
		String uuidStr = toPlainString(uuid);
		// Assumes the length is a multiple of 4, since substring reads four characters per step; a
		// plain UUID gives 8 groups.
		for (int i = 0, leap=4; i < uuidStr.length(); i+=leap) {
			strs.add(uuidStr.substring(i, i+leap));
		}
		return strs;
	}
	
	private static List<String> toStringList(String uuidStr) {
		List<String> strs = new ArrayList<String>();
		for (int i = 0, leap=4; i < uuidStr.length(); i+=leap) {
			strs.add(uuidStr.substring(i, i+leap));
		}
		return strs;
	}
	
	public static String getMiddleUUID(UUID aid, UUID bid) {
		String aidStr = aid.toString();
		String bidStr = bid.toString();
		return getMiddleUUID(aidStr, bidStr);
	}
	
	public static String getMiddleUUID(String aidStr, String bidStr) {
		String resStr = "";
		// The sum in getMiddleHex is symmetric, so the midpoint is the same whichever argument is
		// larger.
		List<String> large = toStringList(toPlainString(aidStr));
		List<String> less = toStringList(toPlainString(bidStr));
		int lastc=0;
		Pair<String, Integer> pair = null;
		for (int i = 0; i < large.size(); i++) {
			pair = getMiddleHex(large.get(i), less.get(i), lastc);
			String middle = pair.getV1();
			// A fifth digit is a carry into the digits already built, so resStr is incremented as
			// hex at its own width and the digit is dropped. The first group never carries because
			// lastc starts at 0.
			if (middle.length() > large.get(i).length()) {
				resStr = String.format("%0" + resStr.length() + "x", new BigInteger(resStr, 16).add(BigInteger.ONE));
				middle = middle.substring(1);
			}
			// Left-pads the group to four digits, e.g. "a" becomes "000a".
			for (int j = large.get(i).length() - middle.length(); j > 0; j--) {
				middle = "0" + middle;
			}
			resStr += middle;
			// An odd sum leaves half a unit, which becomes 0x8000 added in the next group.
			lastc = pair.getV2();
		}
		// Reinserts dashes in the 8-4-4-4-12 UUID layout.
		return resStr.substring(0, 8)+"-" + resStr.substring(8, 12) + "-"
				+ resStr.substring(12, 16) + "-" + resStr.substring(16, 20)
				+ "-" + resStr.substring(20, 32);
	}
	
	/**
	 * c shifted by 4 bits per digit turns a carried half into a whole unit of this group. For
	 * example, "0003", "0000", c=1 gives (3+65536)/2 = 32769, which is "8001", with remainder 1.
	 * The remainder ignores cnum, which is a multiple of 65536 and so never changes the parity.
	 */
	public static Pair<String, Integer> getMiddleHex(String hexA, String hexB, int c) {
		int a = Integer.valueOf(hexA, 16);
		int b = Integer.valueOf(hexB, 16);
		int cnum = c << hexA.length()*4; 
		int middle = (a+b+cnum)/2;
		int remain = (a+b)%2;
		return new Pair<String, Integer>(Integer.toHexString(middle), remain);
	}
	
	/**
	 * Requires entries i and j to be filled already. Each index strictly between them gets one
	 * midpoint before the recursion stops at adjacent indexes; for 0..3, m=1, then 1..3 gives m=2.
	 */
	public static void fillMiddleInList(int i, int j, List<StringBuilder> list) {
		if (j - i == 1) {
			return;
		}
		int m = (i+j)/2;
		list.get(m).append(getMiddleUUID(list.get(i).toString(), list.get(j).toString()));
		fillMiddleInList(i, m, list);
		fillMiddleInList(m, j, list);
	}
	
	public static void initialList(List<StringBuilder> list, int num) {
		// Creates num+1 empty builders for indexes 0 through num.
		for (int i = 0; i <= num; i++) {
			list.add(new StringBuilder());
		}
	}
	
	public static void convertToStringList(List<StringBuilder> list, List<String> slist) {
		for (int i = 0; i < list.size(); i++) {
			slist.add(list.get(i).toString());
		}
	}
	
	
	/**
	 * Returns num with the num+1 boundaries, smallest first, for num of at least 1.
	 */
	public static Pair<Integer, List<String>> getNumSplits(String xIdStr, String yIdStr, int num) {
		List<StringBuilder> splits = new ArrayList<StringBuilder>(num+1);
		initialList(splits, num);
		// String comparison picks which input is written to index 0.
		String aIdStr = xIdStr.compareTo(yIdStr) < 0 ? xIdStr : yIdStr;
		String bIdStr = xIdStr.compareTo(yIdStr) < 0 ? yIdStr : xIdStr;
		splits.get(0).append(aIdStr);
		splits.get(num).append(bIdStr);
		fillMiddleInList(0, num, splits);
		List<String> splitsStr = new ArrayList<String>();
		convertToStringList(splits, splitsStr);
		return new Pair<Integer, List<String>>(num, splitsStr);
	}
	
	public static void main(String[] args) {
		String cdsIdStr = "UDMS.test:cds_430313e3-a322-4ea7-802b-174dcb291697";
		String ctsStr = cdsIdStr.substring(0, cdsIdStr.lastIndexOf("_"));
		String uuidStr = cdsIdStr.substring(cdsIdStr.lastIndexOf("_") + 1, cdsIdStr.length());
		UUID aid = UUID.randomUUID();
		UUID bid = UUID.randomUUID();
		UUID larger = aid.compareTo(bid) == 1 ? aid : bid;
		UUID lesser = aid.compareTo(bid) == 1 ? bid : aid;
		System.out.println(ctsStr);
		System.out.println(uuidStr);
		System.out.println("a b: " + aid + " " + bid);
		System.out.println("larger lesser: " + larger + " " + lesser);
		String middle = getMiddleUUID(aid.toString(), bid.toString());
		System.out.println(middle);
		UUID res = UUID.fromString(middle);
		System.out.println(res);
		
		String x = "430313e3-a322-4ea7-802b-174dcb291505";
		String y = "430313e3-a322-4ea7-802b-174dcb291500";
		
		System.out.println(x.compareTo(y));
		System.out.println("stringlist: ");
		
		Pair<Integer, List<String>> result = UUIDUtil.getNumSplits(x, y, 16);
		// Pairs each boundary with the next as UTF-8 start and end keys, so 17 boundaries give 16
		// pairs.
		List<byte[][]> splits = new ArrayList<byte[][]>();
		for (int i = 0; i<result.getV2().size(); i++) {
			if (i<result.getV2().size()-1) {
				byte[][] splitStartEndKeys = { Bytes.toBytes(result.getV2().get(i)),
						Bytes.toBytes(result.getV2().get(i+1)) };
				splits.add(splitStartEndKeys);
			}
			System.out.println(result.getV2().get(i));
		}
	}

}
