/*
 * Holds an ordered list of values of any type, with access by index or by element. When the first
 * element is an array, equals compares the two lists pair by pair, using VectorValueType.equals
 * for arrays with primitive components and MatrixValueType.equals for the others. hashCode then
 * uses only the size, so lists whose arrays match by content still hash alike.
 */
package udms.core.repository.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import udms.core.repository.impl.primitivevaluetype.MatrixValueType;
import udms.core.repository.impl.primitivevaluetype.VectorValueType;

public class MultiValue implements Serializable {

	private List elements = new ArrayList();

	public MultiValue() {
	}

	/**
	 * Keeps the given list itself without copying it, so later changes the caller makes to that
	 * list show up here.
	 */
	public MultiValue(List elements) {
		this.elements = elements;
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

	/**
	 * A null argument is ignored and leaves length unchanged.
	 */
	public void add(Object element) {
		if (element != null)
			this.elements.add(element);
	}

	/**
	 * Removes the first equal element and reports whether one was found. An Integer argument
	 * selects this overload, while an int argument selects remove(int), which removes by position.
	 */
	public boolean remove(Object element) {

		return this.elements.remove(element);
	}

	public Object get(int i) {
		return this.elements.get(i);
	}

	public void remove(int i) {
		this.elements.remove(i);
	}

	@Override
	public int hashCode() {
		// For two double[] elements the result is 31 * 1 + 2 = 33.
		final int prime = 31;
		int result = 1;
		// Array elements are compared by content in equals, so only the size is hashed for them.
		result = prime * result + ((elements == null) ? 0
				: (!elements.isEmpty() && elements.get(0) != null && elements.get(0).getClass().isArray())
						? elements.size() : elements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MultiValue other = (MultiValue) obj;
		if (elements == null) {
			if (other.elements != null)
				return false;
		} else if (elements.size() != other.elements.size()) {
			return false;
		} else {
			if (elements.size() == 0 && other.elements.size() == 0) {
				return true;
			}
			// Arrays are compared element by element: vectors (primitive components) and matrices.
			if (elements.get(0).getClass().isArray()) {
				// A double[] has a primitive component type and takes the vector check, while a
				// double[][] has double[] components and takes the matrix check. Only this list's
				// first element decides the choice.
				boolean vectors = elements.get(0).getClass().getComponentType().isPrimitive();
				for (int i = 0; i < elements.size(); i++) {
					if (vectors ? !VectorValueType.equals(elements.get(i), other.elements.get(i))
							: !MatrixValueType.equals(elements.get(i), other.elements.get(i))) {
						return false;
					}
				}
				return true;
			} else if (!elements.equals(other.elements))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Elements 1 and 2 give "MultiValue  1  2 ", with doubled spaces around each value.
		String string = "MultiValue ";
		for (Object e : elements) {
			string = string + " " + e + " ";
		}
		return string;
	}
}
