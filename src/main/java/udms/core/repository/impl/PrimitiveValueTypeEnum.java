/*
 * Names the primitive value types as enum constants.
 */
package udms.core.repository.impl;

public enum PrimitiveValueTypeEnum {
	INTEGER,
	FLOAT,
	BLOB,
	DOUBLE,
	BOOLEAN,
	DATETIME,
	DATE,
	DECIMAL,
	LINK,
	STRING,
	URI,
	VECTOR,
	MATRIX
}
