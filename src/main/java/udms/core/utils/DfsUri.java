/*
 * Splits a DFS URI into the base of the file system and the path inside it.
 */
package udms.core.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class DfsUri {

	public static URI getBaseDfsUri(URI dfsUri) {
		try {
			URI dfsBaseUri = new URI(dfsUri.getScheme() + "://" + dfsUri.getAuthority());
			return dfsBaseUri;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getDfsPath(URI dfsUri) {
		if (dfsUri.getPath() != null && !dfsUri.getPath().equals("")) {
			return dfsUri.getPath();
		}

		throw new RuntimeException("Please specify a path in blob DFS uri: " + dfsUri);
	}

}
