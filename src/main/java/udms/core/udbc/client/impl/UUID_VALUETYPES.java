/*
 * Public holder that pairs a UUID with a list of ValueType and has no behavior.
 */
package udms.core.udbc.client.impl;

import java.util.List;
import java.util.UUID;

import udms.core.repository.api.ValueType;

public class UUID_VALUETYPES{
	public UUID uuid;
	public List<ValueType> valueTypes;
}
