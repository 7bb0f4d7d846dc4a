/*
 * Declares an empty public class with no fields or methods.
 */
package udms.core.store.impl;

public class StoreAccessRegistry {

}
