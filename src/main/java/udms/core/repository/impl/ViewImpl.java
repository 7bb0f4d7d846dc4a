/*
 * Holds a view's name, the CTS it is on and its condition, and checks only the view name when
 * built.
 */
package udms.core.repository.impl;

import udms.core.repository.api.QName;
import udms.core.repository.api.View;
import udms.core.repository.exception.IllegalNameException;

/**
 * A named condition over one CTS. The view name follows the same rule as CTS names.
 */
public class ViewImpl implements View {

	private final QName viewName;
	private final QName ctsName;
	private final String condition;

	public ViewImpl(QName viewName, QName ctsName, String condition) throws IllegalNameException {
		if (viewName == null) {
			// A null name fails here with the message "null", before NameRule sees it. The CTS
			// name and the condition are taken unchecked, null included.
			throw new IllegalNameException("null");
		}
		NameRule.checkName(viewName.getName());
		this.viewName = viewName;
		this.ctsName = ctsName;
		this.condition = condition;
	}

	@Override
	public QName getViewName() {
		return viewName;
	}

	@Override
	public QName getCTSName() {
		return ctsName;
	}

	@Override
	public String getCondition() {
		return condition;
	}

	@Override
	public String toString() {
		return "View: " + viewName + " on " + ctsName + " where " + condition;
	}
}
