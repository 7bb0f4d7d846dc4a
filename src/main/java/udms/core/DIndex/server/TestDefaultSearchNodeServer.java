/*
 * Declares an empty class with no fields, methods or test cases.
 */
package udms.core.DIndex.server;

public class TestDefaultSearchNodeServer {

}
