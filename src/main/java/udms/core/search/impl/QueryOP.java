/*
 * Lists the query operator kinds as enum constants, IS through XQUERY.
 */
package udms.core.search.impl;

public enum QueryOP {
	IS, SIGN, COUNT, HAVE, CONTAIN, LIKE, XQUERY;
}
