package edu.zju.udms.text.extractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Stand-in for the web-page text extractor jar (edu.zju.udms.text.extractor), which no package
 * provides. DocumentAnalyzer calls it for application/xhtml+xml documents; this replacement hands
 * the page to Tika's HTML parsing (tika-parsers at run time) and returns the text of its body.
 */
public class TextExtractor {
	private static final TextExtractor INSTANCE = new TextExtractor();

	public static TextExtractor getInstance() {
		return INSTANCE;
	}

	public String extract(File file) throws Exception {
		BodyContentHandler handler = new BodyContentHandler(-1);
		Metadata metadata = new Metadata();
		metadata.set(Metadata.CONTENT_TYPE, "application/xhtml+xml");
		InputStream in = new FileInputStream(file);
		try {
			new AutoDetectParser().parse(in, handler, metadata, new ParseContext());
		} finally {
			in.close();
		}
		return handler.toString().trim();
	}
}
