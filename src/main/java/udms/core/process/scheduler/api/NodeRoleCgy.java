/*
 * Lists the five role categories a node can hold.
 */
package udms.core.process.scheduler.api;

/**
 * role categories
 */
public enum NodeRoleCgy
{
	MASTER, ANALYZER, INDEXER, DISPATCHER, RESPONSER
}
