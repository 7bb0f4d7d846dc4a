/*
 * Holds AuditLog entries in the order the audit queries added them, with a cursor for hasNext and
 * next.
 */
package udms.core.security.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultSet {
	private List<AuditLog> list;
	private int pos;

	public ResultSet() {
		this.list = new ArrayList<AuditLog> ();
		this.pos = 0;
	}
	
	public ResultSet(List<AuditLog> list) {
		this.list = list;
		this.pos = 0;
	}
	
	public List<AuditLog> getList() {
		return this.list;
	}

	public boolean hasNext() {
		if (this.pos < this.size())
			return true;
		return false;
	}

	/**
	 * Past the end, get throws IndexOutOfBoundsException; reverse does not reset the cursor.
	 */
	public AuditLog next() {
		AuditLog log = this.list.get(pos);
		pos++;
		return log;
	}

	public boolean isEmpty() {
		return this.list.isEmpty();
	}

	public int size() {
		return this.list.size();
	}

	public AuditLog first() {
		return this.list.get(0);
	}

	/**
	 * Returns a view backed by the list, or the whole list when num exceeds the size; with five
	 * entries top(2) gives entries 0 and 1, and tail(2) gives 3 and 4.
	 */
	public List<AuditLog> top(int num) {
		int size = this.list.size();
		if (num > size)
			return this.list;
		else
			return this.list.subList(0, num);
	}

	public List<AuditLog> tail(int num) {
		int size = this.list.size();
		if (num > size)
			return this.list;
		else
			return this.list.subList(size-num, size);
	}

	public ResultSet reverse() {
		Collections.reverse(this.list);
		return this;
	}

	@Override
	public String toString() {
		String string = "";
		for (AuditLog al : this.list)
			string += al.toString() + "\n";
		return string;
	}
	
}
