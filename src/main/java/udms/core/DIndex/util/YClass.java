/*
 * Package-private subclass of TestClassUtil with a private int set to 10 and an empty test method.
 */
package udms.core.DIndex.util;

class YClass extends TestClassUtil{	
	private int value = 10;

	public void test() {
		
	}
	
	
}
