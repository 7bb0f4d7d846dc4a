/*
 * Holds an ordered, untyped list of path elements with list-style access by index and by value,
 * and defines equality and hashing over element contents. When the first element is an array,
 * equals compares through VectorValueType or MatrixValueType, because plain list equality compares
 * arrays by reference.
 */
package udms.core.repository.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import udms.core.repository.impl.primitivevaluetype.MatrixValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;

public class HierarchyPath implements Serializable {

	private List elements = new ArrayList();

	public HierarchyPath() {}

	public HierarchyPath(List list) {
		// The caller's list itself is stored, not a copy, so later changes made through either
		// reference are shared.
		this.elements = list;

	}

	public List getElements() {
		return this.elements;
	}

	public int length() {
		return this.elements.size();
	}

	public boolean contain(Object element) {
		if (this.elements.contains(element)) {
			return true;
		}
		return false;
	}

	public Object get(int index) {
		return this.elements.get(index);
	}

	public void update(int index, Object element) {
		this.elements.set(index, element);

	}

	public void add(Object element) {
		// Null is skipped only here; addhead and update accept null elements.
		if (element != null) {
			this.elements.add(element);
		}

	}

	public void addhead(Object element) {
		this.elements.add(0, element);

	}

	public void remove(int index) {
		this.elements.remove(index);

	}

	public boolean remove(Object element) {
		return this.elements.remove(element);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.deepHashCode hashes nested arrays by content, so a path holding int[]{1,2} hashes
		// the same as another path holding a separate int[]{1,2}.
		result = prime * result + (this.elements == null ? 0 : Arrays.deepHashCode(this.elements.toArray()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		HierarchyPath other = (HierarchyPath) obj;
		if (this.elements == null) {
			if (other.elements != null) {
				return false;
			}
		} else {

			// Sizes are compared first so the index loop below cannot run past the end of the
			// other list.
			if (this.elements.size() != other.elements.size()) {
				return false;
			}
			if (this.elements.size() == 0 && other.elements.size() == 0) {
				return true;
			}

			// Arrays have no content equality, so paths of arrays go element by element through
			// the vector (primitive components) and matrix value types.
			if (this.elements.get(0) != null && this.elements.get(0).getClass().isArray()) {
				// The first element alone decides: a primitive component type such as int[]
				// compares every element as a vector, otherwise (e.g. double[][]) as a matrix.
				boolean vectors = this.elements.get(0).getClass().getComponentType().isPrimitive();
				for (int i = 0; i < this.elements.size(); i++) {
					if (vectors ? !VectorValueType.equals(this.elements.get(i), other.elements.get(i))
							: !MatrixValueType.equals(this.elements.get(i), other.elements.get(i))) {
						return false;
					}
				}
				return true;
			} else {
				if (!this.elements.equals(other.elements)) { return false; }
			}
		}
		return true;
	}

	@Override
	public String toString() {
		String string = "Hierarchy ";
		for (Object e : this.elements) {

			// Each element is wrapped in spaces, so a path of A and B prints "Hierarchy  A  B ".
			string = string + " " + e + " ";
		}
		return string;

	}
}
