/*
 * Three status values, in declared order: CREATED, UPDATED, UP_TO_DATE.
 */
package udms.core.repository.api;

public enum ResponseStatus {
	CREATED,UPDATED,UP_TO_DATE
}
