/*
 * Maps a line of data to one of twelve month-named shards by summing its bytes and taking the
 * remainder modulo twelve.
 */
package udms.core.DIndex.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DefaultShardDecider implements ShardDecider {

	private static Map<Integer,String> num2shard = new HashMap<Integer,String>();
	static{
		num2shard.put(0, "January");
		num2shard.put(1, "Feburary");
		num2shard.put(2, "March");
		num2shard.put(3, "April");
		num2shard.put(4, "May");
		num2shard.put(5, "June");
		num2shard.put(6, "July");
		num2shard.put(7, "August");
		num2shard.put(8, "Setember");
		num2shard.put(9, "October");
		num2shard.put(10, "November");
		num2shard.put(11, "December");
	}
	private Random r = new Random();
	// picks a month bucket from the byte sum of the data
	private Integer getMonth(byte[] data) {
		int sum = 0;
		for(byte b : data){
			// Java bytes are signed, so byte values above 127 count as negative and the sum can
			// fall below zero.
			sum+= b;
		}
		// Java's % keeps the sign of the dividend, so abs brings the index into 0–11. The bytes of
		// "1" sum to 49, and 49 % 12 = 1; a sum of -13 gives -1, then 1. Empty data sums to 0 and
		// gives index 0.
		return Math.abs(sum % 12);
	}

	@Override
	public String decide(byte[] data) {
		int number = getMonth(data);
		return num2shard.get(number);
	}

}
