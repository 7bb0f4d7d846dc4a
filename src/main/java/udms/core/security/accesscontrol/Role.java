/*
 * Role is an empty class with no fields or methods.
 */
package udms.core.security.accesscontrol;

public class Role {
}
