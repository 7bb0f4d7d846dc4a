package udms.core.DIndex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list read in a circle from a movable top. getNext returns the top and moves the top one step
 * on, wrapping after the last element; the tail is the element just before the top.
 */
public class CircularList<T> {

	private final List<T> _elements;
	private int _top = 0;

	public CircularList() {
		_elements = new ArrayList<T>();
	}

	public CircularList(int initialCapacity) {
		_elements = new ArrayList<T>(initialCapacity);
	}

	public CircularList(Collection<T> elements) {
		_elements = new ArrayList<T>(elements);
	}

	public void add(T element) {
		addTail(element);
	}

	public void addTop(T element) {
		_elements.add(_top, element);
	}

	public void addTail(T element) {
		if (_elements.isEmpty()) {
			_elements.add(element);
		} else {
			_elements.add(_top++, element);
		}
	}

	public T getTop() {
		return _elements.isEmpty() ? null : _elements.get(_top);
	}

	public T removeTop() {
		return _elements.isEmpty() ? null : removeAt(_top);
	}

	public T getTail() {
		return _elements.isEmpty() ? null : _elements.get(tailIndex());
	}

	public T removeTail() {
		return _elements.isEmpty() ? null : removeAt(tailIndex());
	}

	public boolean remove(Object element) {
		int index = _elements.indexOf(element);
		if (index < 0)
			return false;
		removeAt(index);
		return true;
	}

	public T getNext() {
		if (_elements.isEmpty())
			return null;
		T element = _elements.get(_top);
		_top = (_top + 1) % _elements.size();
		return element;
	}

	public void moveToTail() {
		_top = _elements.isEmpty() ? 0 : _elements.size() - 1;
	}

	public void moveToMid() {
		_top = _elements.size() / 2;
	}

	public void reset(List<T> elements) {
		_elements.clear();
		_elements.addAll(elements);
		_top = 0;
	}

	/**
	 * The elements in circle order, starting from the top.
	 */
	public List<T> asList() {
		List<T> list = new ArrayList<T>(_elements.subList(_top, _elements.size()));
		list.addAll(_elements.subList(0, _top));
		return list;
	}

	public int size() {
		return _elements.size();
	}

	private T removeAt(int index) {
		T element = _elements.remove(index);
		if (index < _top)
			_top--;
		if (_top >= _elements.size())
			_top = 0;
		return element;
	}

	private int tailIndex() {
		return (_top + _elements.size() - 1) % _elements.size();
	}
}
