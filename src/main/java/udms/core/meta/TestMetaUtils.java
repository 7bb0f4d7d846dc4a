/*
 * Exercises MetaManagerImpl against two metadata tables: one test group stores a map of string
 * lists, the other stores a raw byte array. Each group adds, updates and removes a record, then
 * checks the write by listing the whole table and looking up the record key. Map values are
 * checked with equals. Byte values are checked by converting both arrays to strings.
 */
package udms.core.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import udms.core.meta.exception.MetaDataExistException;
import udms.core.utils.HBaseTableFactory;

/**
 * Every test talks to the live store reached through HBaseTableFactory and uses the same record
 * key "test". updateMetaData adds the record first unless it is already there; removeMetaData
 * expects the record written by addMetaData, so it relies on running after add.
 */
public class TestMetaUtils {
	/**
	 * Table name used by the three tests whose value is a map of string lists.
	 */
	String tableName = "DataType";
	/**
	 * Table name used by the three tests whose value is a byte array.
	 */
	String tableName2 = "AnalysisDefinition";

	@Test
	public void addMetaData() throws Exception {
		// Each test builds its own factory and manager, so the only state the tests share is what
		// the store itself keeps.
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);
		List<String> a = new ArrayList<String>();
		a.add("name1");
		a.add("ty1");
		a.add("name2");
		a.add("ty2");
		List<String> b = new ArrayList<String>();
		b.add("ty1");
		b.add("ty2");
		b.add("ty3");
		b.add("ty4");
		List<String> c = new ArrayList<String>();
		c.add("PK1");
		// HashMap and ArrayList equality compare entries and elements in order, so the read-back
		// value must hold equal lists with their elements in the same order.
		Map<String, List> map = new HashMap<String, List>();
		map.put("FeatureType", a);
		map.put("Mixin", b);
		map.put("PrimaryKey", c);
		MetaData test = new MetaData("test", tableName, map);

		mm.addMetaData(test);

		Map<String, MetaData> result = mm.list(tableName);

		// If list does not return the key, get yields null and the test fails with a
		// NullPointerException rather than on the assertion message.
		Assert.assertTrue("Result", result.get("test").getKey().equals("test"));
		Assert.assertTrue("Result", result.get("test").getMetaType()
				.equals(tableName));
		Assert.assertTrue("Result", result.get("test").getValue().equals(map));

	}

	@Test
	public void updateMetaData() throws Exception {
		// Calling the add test directly also runs its assertions, so this test fails if a fresh
		// add does not read back correctly.
		try {
			addMetaData();
		} catch (MetaDataExistException e) {
			// the record is already there from an earlier add
		}
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);
		// This list differs from the one written by add only in its second and fourth entries (ty3
		// and ty4), so the final equals check can tell the updated value from the original.
		List<String> a = new ArrayList<String>();
		a.add("name1");
		a.add("ty3");
		a.add("name2");
		a.add("ty4");
		List<String> b = new ArrayList<String>();
		b.add("ty1");
		b.add("ty2");
		b.add("ty3");
		b.add("ty4");
		List<String> c = new ArrayList<String>();
		c.add("PK1");
		Map<String, List> map = new HashMap<String, List>();
		map.put("FeatureType", a);
		map.put("Mixin", b);
		map.put("PrimaryKey", c);

		// The boolean result is ignored; success is judged only by reading the record back.
		mm.updateMetaData(tableName, "test", map);

		Map<String, MetaData> result = mm.list(tableName);

		Assert.assertTrue("Result", result.get("test").getKey().equals("test"));
		Assert.assertTrue("Result", result.get("test").getMetaType()
				.equals(tableName));
		Assert.assertTrue("Result", result.get("test").getValue().equals(map));
	}

	@Test
	public void removeMetaData() throws Exception {
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);
		mm.removeMetaData(tableName, "test");
		Map<String, MetaData> result = mm.list(tableName);
		// The test passes whenever the key is absent after removal, including when the record was
		// never there.
		Assert.assertTrue("Result", result.get("test") == null);
	}

	@Test
	public void addMetaData2() throws Exception {
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);

		byte[] byts = new byte[] { 1, 2, 3 };
		Object o = byts;

		// The array is stored directly as the value object, with no wrapping map.
		MetaData test = new MetaData("test", tableName2, byts);

		mm.addMetaData(test);

		Map<String, MetaData> result = mm.list(tableName2);

		Assert.assertTrue("Result", result.get("test").getKey().equals("test"));
		Assert.assertTrue("Result", result.get("test").getMetaType()
				.equals(tableName2));

		// Arrays do not override equals, so the bytes are compared by turning both arrays into
		// strings with the same default charset.
		byte[] outs = (byte[]) result.get("test").getValue();
		Assert.assertTrue("Result", new String(outs).equals(new String(byts)));

	}

	@Test
	public void updateMetaData2() throws Exception {
		try {
			addMetaData2();
		} catch (MetaDataExistException e) {
			// the record is already there from an earlier add
		}
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);
		// These bytes differ from the {1, 2, 3} written by addMetaData2, so an equal read-back
		// shows the update overwrote the value.
		byte[] byts = new byte[] { 4, 5, 6 };
		mm.updateMetaData(tableName2, "test", byts);
		Map<String, MetaData> result = mm.list(tableName2);

		Assert.assertTrue("Result", result.get("test").getKey().equals("test"));
		Assert.assertTrue("Result", result.get("test").getMetaType()
				.equals(tableName2));
		byte[] outs = (byte[]) result.get("test").getValue();
		Assert.assertTrue("Result", new String(outs).equals(new String(byts)));
	}

	@Test
	public void removeMetaData2() throws Exception {
		HBaseTableFactory htable = new HBaseTableFactory("172.20.1.1", "2181");
		MetaManager mm = new MetaManagerImpl(htable);
		mm.removeMetaData(tableName2, "test");
		Map<String, MetaData> result = mm.list(tableName2);
		Assert.assertTrue("Result", result.get("test") == null);
	}

}
