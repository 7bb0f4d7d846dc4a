/*
 * Tests CircularList by comparing it with an ArrayList built from the same five strings. A static
 * block fills the shared _list and _clist once, before any test runs. Tests that change _clist put
 * it back afterwards, through reset(_list) or by re-adding the removed tail, because the shared
 * list keeps its state from one test to the next. The remaining tests build their own CircularList
 * from _list.
 */
package udms.core.DIndex.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class TestCircularList {
    private static Logger logger = Logger.getLogger(TestCircularList.class);
    private static List<String> _list;
    private static CircularList<String> _clist;
    private static String[] _strings = {"aaa", "bbb", "ccc", "ddd", "fff"};

    static {
        _list=new ArrayList<String>();
        // Shared by several tests, so any change a test makes to it is visible to the tests run
        // after it.
        _clist=new CircularList<String>();
        for (int i=0;i<_strings.length;i++){
            _list.add(_strings[i]);
            _clist.add(_strings[i]);
        }
    }

    @Test
    public void testSize(){
        CircularList<String> clist=new CircularList<String>(100);
        List<String> list=new ArrayList<String>(100);
        Assert.assertEquals(clist.size(),list.size());
        Assert.assertEquals(0, clist.size());
        // After five addTop calls on an empty list, the size is expected to be 5.
        for (int i=0;i<_strings.length;i++)
            clist.addTop(_strings[i]);
        Assert.assertEquals(clist.size(),_strings.length);

        // The list constructor is expected to take every element of _list, so the size is again 5.
        clist=new CircularList<String>(_list);
        Assert.assertEquals(clist.size(),_list.size());
    }
    @Test
    public void test_get_remove_add_Head(){
        Assert.assertEquals(_clist.getTop(),_strings[0]);
        // After removing "aaa" from the top, the top is expected to be "bbb"; reset(_list) then
        // restores all five elements for the other tests.
        _clist.removeTop();
        Assert.assertEquals(_clist.getTop(),_strings[1]);
        _clist.reset(_list);
    }

    @Test
    public void test_get_romove_add_Tail(){
        Assert.assertEquals(_clist.getTail(),_strings[_strings.length-1]);
        // removeTail is expected to return the element it removed, "fff"; addTail puts it back so
        // _clist ends as it began.
        Assert.assertEquals(_clist.removeTail(),_strings[_strings.length-1]);
        _clist.addTail(_strings[_strings.length-1]);
        Assert.assertEquals(_clist.getTail(),_strings[_strings.length-1]);
    }

    @Test
    public void test_AsList(){
        List<String> list=_clist.asList();
        for (int i=0; i<_list.size();i++)
            Assert.assertEquals(list.get(i),_list.get(i));
    }

    @Test
    public void test_MoveToTail(){
        CircularList<String> clist=new CircularList<String>(_list);
        clist.moveToTail();
        // After moveToTail, the former last element "fff" is expected to be the top.
        Assert.assertEquals(clist.getTop(),_strings[_strings.length-1]);
    }
    @Test
    public void test_MoveToMid(){
        CircularList<String> clist=new CircularList<String>(_list);
        clist.moveToMid();

        logger.info(clist.getTop());
        logger.info(_strings[_strings.length/2]);

        // _strings.length / 2 is 5 / 2 = 2 in integer division, so the expected top after
        // moveToMid is "ccc".
        Assert.assertEquals(clist.getTop(),_strings[_strings.length/2]);
    }
    @Test
    public void test_GetNext(){
        // Five getNext calls are expected to return "aaa" through "fff" in order, which depends on
        // _clist's current position when this test runs.
        for (String str:_list){
            Assert.assertEquals(str, _clist.getNext());
        }
    }
}
