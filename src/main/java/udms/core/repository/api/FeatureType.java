/*
 * Describes one feature: its QName and ValueType plus shape settings (dimension, num and a
 * MathType), with clone, equals and hashCode declared.
 */
package udms.core.repository.api;

import java.io.Serializable;

public interface FeatureType extends Serializable {

	void setValueType(ValueType valueType);

	ValueType getValueType();

	QName getFeatureTypeName();

	void setFeatureTypeName(QName featureTypeName);

	FeatureType clone();

	@Override
	boolean equals(Object obj);

	@Override
	int hashCode();

	@Override
	String toString();

	int getDimension();

	void setDimension(int dim);

	int getNum();

	void setNum(int num);

	MathType getType();

	void setType(MathType type);
}
