/*
 * Tests CollectionUtil's inversion of a key-to-list map and its computation of the elements added
 * or removed between two lists. init runs once and builds every fixture. map holds each key with
 * its row of values. cmap is the expected inversion, built by hand. oldList holds the first three
 * keys, updateList all five, and tList the last two, which is the difference each added/removed
 * test expects. Each of those tests checks that every element it gets back lies in tList.
 */
package udms.core.DIndex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCollectionUtil {
    private static Logger logger = Logger.getLogger(TestCollectionUtil.class);
    private static Map<String, List<String>> map;
    private static Map<String, List<String>> cmap;
    private static List<String> oldList;
    private static List<String> updateList;
    private static List<String> tList;

    private static String[] keys = {"aaa", "bbb", "ccc", "ddd", "eee"};
    /**
     * Row i holds the values for keys[i]; for example, "aaa" maps to [111, 222, 333].
     */
    private static String[][] values = {{"111", "222", "333"},
            {"111", "444", "555"},
            {"555", "333", "222"},
            {"333", "777", "555"},
            {"999", "777", "666"}
    };

    @BeforeClass
    public static void init() {
        map = new HashMap<String, List<String>>();
        for (int i = 0; i < keys.length; i++) {
            List<String> value = new ArrayList<String>();
            for (int j = 0; j < values[i].length; j++)
                value.add(values[i][j]);
            map.put(keys[i], value);
        }
        //initialize the inverted map of map
        cmap = new HashMap<String, List<String>>();
        List<String> value = null;
        // Builds the inverse by hand: each value maps to the keys whose rows contain it, in key
        // order. "555" appears in the rows for bbb, ccc and ddd, so cmap maps "555" to [bbb, ccc,
        // ddd].
        for (int i = 0; i < values.length; i++)
            for (int j = 0; j < values[i].length; j++) {
                // The first time a value is seen it gets a new list; each later occurrence appends
                // its key to that list.
                if (cmap.containsKey(values[i][j])) {
                    value = cmap.get(values[i][j]);
                    value.add(keys[i]);
                } else {
                    value = new ArrayList<String>();
                    value.add(keys[i]);
                    cmap.put(values[i][j], value);
                }
            }
        updateList = new ArrayList<String>();
        for (String str : keys)
            updateList.add(str);

        // below initialize the test cases for getListOfAdded
        oldList = new ArrayList<String>();
        // i is declared outside the loop so that the second loop continues from where the first
        // stopped. keys.length - 2 = 3 gives oldList = [aaa, bbb, ccc] and tList = [ddd, eee].
        int i = 0;
        for (i = 0; i < keys.length - 2; i++)
            oldList.add(keys[i]);

        tList = new ArrayList<String>();
        for (; i < keys.length; i++)
            tList.add(keys[i]);
        //test cases for getListOfAdded end

    }

    @Test
    public void testInvertListMap() {
        Map<String, List<String>> tmap = CollectionUtil.invertListMap(map);
        logger.info(tmap);
        logger.info(cmap);
        List<String> value1 = null, vlaue2 = null;

        int count = 0;
        // For each key of the computed inversion, counts how many of its values also appear in the
        // hand-built list. The count equals the list size only when all of them do, whatever their
        // order.
        for (String key : tmap.keySet()) {
            value1 = tmap.get(key);
            vlaue2 = cmap.get(key);
            count = 0;
            for (String value : value1)
                if (vlaue2.contains(value))
                    count++;
            Assert.assertEquals(count, value1.size());
        }

    }

    @Test
    public void testGetListOfAdded() {
        // The elements of updateList that are absent from oldList, "ddd" and "eee", are the ones
        // expected back.
        List<String> list = CollectionUtil.getListOfAdded(oldList, updateList);
        for (String str : list) {
            if (!tList.contains(str))
                Assert.fail("The list does not contains " + str);
        }
    }

    @Test
    public void testGetSetOfAdded() {
        // The set variant takes the same arguments and is checked against the same expected keys.
        Set<String> set = CollectionUtil.getSetOfAdded(oldList, updateList);
        for (String str : set) {
            if (!tList.contains(str))
                Assert.fail("The list does not contains " + str);
        }
    }

    @Test
    public void testGetListOfRemoved() {
        // The arguments are reversed relative to the added tests: the test expects the elements of
        // updateList missing from oldList, again "ddd" and "eee".
        List<String> list = CollectionUtil.getListOfRemoved(updateList, oldList);
        for (String str : list) {
            if (!tList.contains(str))
                Assert.fail("The list does not contains " + str);
        }
    }

    @Test
    public void testGetSetOfRemoved() {
        Set<String> set = CollectionUtil.getSetOfRemoved(updateList, oldList);
        for (String str : set) {
            if (!tList.contains(str))
                Assert.fail("The list does not contains " + str);
        }
    }
}
