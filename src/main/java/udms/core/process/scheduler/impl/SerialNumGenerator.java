/*
 * Hands out int serial numbers starting at the constructor's first argument, reusing any reclaimed
 * number, taken from the pool in no set order, before issuing maxNum + 1.
 */
package udms.core.process.scheduler.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SerialNumGenerator{
	private int maxNum;
	private Set<Integer> reclaimNums;
	
	public SerialNumGenerator(int positive, int cap){
		this.maxNum = positive-1;
		this.reclaimNums = new HashSet<Integer>(cap);
	}
	
	public int nextNum(){
		Iterator<Integer> iter = this.reclaimNums.iterator();
		if(iter.hasNext()){
			Integer re = iter.next();
			iter.remove();
			return re;
		}
		return ++this.maxNum;
	}
	
	public boolean reclaimNum(Integer num){
		return this.reclaimNums.add(num);
	}
	
	/**
	 * A number above maxNum is taken at once and the skipped ones are pooled: with maxNum 3,
	 * claiming 6 pools 4 and 5 and sets maxNum to 6. A lower or equal number succeeds only if it
	 * sits in the pool.
	 */
	public boolean claimNum(Integer num){
		if(num > this.maxNum){
			for(int i = this.maxNum+1; i < num; i++)
				this.reclaimNums.add(i);
			this.maxNum = num.intValue();
			return true;
		}else if(num < this.maxNum){
			return this.reclaimNums.remove(num);					//if have num in generator
		}else{
			return this.reclaimNums.remove(num);
		}
		
	}
	
	/**
	 * True when num is still free, meaning it lies above every issued number or sits in the pool.
	 */
	public boolean hasNum(Integer num){
		if(num > this.maxNum){
			return true;
		}else{
			if(reclaimNums.contains(num))
				return true;
			else
				return false;
		}
	}
}
