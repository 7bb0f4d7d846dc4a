/*
 * Contract for a named measure of distance between two arbitrary objects.
 */
package udms.core.search.impl.mtree_relevance;

public interface DistanceFunction {
	public double getDistance(Object o1,Object o2);
	public String getName();
}
