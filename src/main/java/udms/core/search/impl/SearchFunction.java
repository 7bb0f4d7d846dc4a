package udms.core.search.impl;

/**
 * Aggregate functions and ORDER BY of a query. Names match the names in the query XML's
 * function attribute (read with valueOf).
 */
public enum SearchFunction {
	AVG, SUM, MAX, MIN, COUNT, COUNTSTAR, COUNTDISTINCT, ORDERBY;
}
