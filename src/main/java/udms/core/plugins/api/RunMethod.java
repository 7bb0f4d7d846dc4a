/*
 * Seven run-method choices: single modes and their combinations, named as they stand.
 */
package udms.core.plugins.api;

public enum RunMethod {
  LOCAL,
  REMOTE,
  MAP_REDUCE,
  LOCAL_AND_REMOTE,
  LOCAL_AND_MAP_REDUCE,
  REMOET_AND_MAP_REDUCE,
  LOCAL_AND_REMOTE_AND_MAP_REDUCE
}
