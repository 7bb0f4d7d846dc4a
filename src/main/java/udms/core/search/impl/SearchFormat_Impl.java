package udms.core.search.impl;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import udms.core.search.api.SearchFormat;

/**
 * Reads a query XML into dt; dt.getFirstChild() is the root SearchFormat element.
 */
public class SearchFormat_Impl implements SearchFormat {
	private static Logger log = Logger.getLogger(SearchFormat_Impl.class);
	public Document dt;

	@Override
	public boolean readXmlFile(InputStream queryStream) {
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to rule out external entities
			fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dt = fact.newDocumentBuilder().parse(queryStream);
			// a cursor parses its one query stream again for every page and for its count
			if (queryStream.markSupported())
				queryStream.reset();
			return true;
		} catch (Exception e) {
			log.error("Failed to read the query XML.", e);
			return false;
		}
	}
}
