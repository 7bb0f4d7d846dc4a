package udms.core.search.impl;

import java.io.IOException;
import java.util.Map;

/**
 * Maps a CTS link chain ("A_B_C") to the set of cached query statements that read it. The same
 * memcached set store as CTSGroupMapper, on the server named by querymapper.server.
 */
public class TableQueryMapper extends CTSGroupMapper {

	public TableQueryMapper(int type) throws IOException {
		super(type, "querymapper.server");
	}

	public TableQueryMapper(Map<String, String> params) throws IOException {
		super(params, "querymapper.server");
	}
}
