package udms.core.repository;

/**
 * Named by ClearNameSpace for its logger.
 */
public class ValueTypeTest {
}
