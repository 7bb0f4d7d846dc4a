/*
 * Finds set differences and inverts maps over collections, built on ArrayList.removeAll, so
 * elements match by equals rather than by identity.
 */
package udms.core.DIndex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inverts key-to-list maps and finds what was added to or removed from a collection.
 */
public class CollectionUtil {

	/**
	 * {a=[1,2], b=[2]} gives {1=[a], 2=[a,b]}.
	 */
	public static <K, V> Map<V, List<K>> invertListMap(Map<K, List<V>> map) {
		// A value listed under several keys collects all of them in the map's iteration order, and
		// a value repeated in one list adds that list's key again.
		Map<V, List<K>> inverted = new HashMap<V, List<K>>();
		for (Map.Entry<K, List<V>> entry : map.entrySet()) {
			for (V value : entry.getValue()) {
				List<K> keys = inverted.get(value);
				if (keys == null) {
					keys = new ArrayList<K>();
					inverted.put(value, keys);
				}
				keys.add(entry.getKey());
			}
		}
		return inverted;
	}

	public static <T> List<T> getListOfAdded(Collection<T> oldList, Collection<T> newList) {
		// removeAll drops every copy of a value that is present in oldList: old [a] and new [a, a,
		// b] give [b].
		List<T> added = new ArrayList<T>(newList);
		added.removeAll(oldList);
		return added;
	}

	public static <T> Set<T> getSetOfAdded(Collection<T> oldSet, Collection<T> newSet) {
		return new HashSet<T>(getListOfAdded(oldSet, newSet));
	}

	public static <T> List<T> getListOfRemoved(Collection<T> oldList, Collection<T> newList) {
		// Removed elements are the added ones with the two arguments swapped.
		return getListOfAdded(newList, oldList);
	}

	public static <T> Set<T> getSetOfRemoved(Collection<T> oldSet, Collection<T> newSet) {
		return new HashSet<T>(getListOfRemoved(oldSet, newSet));
	}
}
