/*
 * Turns a document stored in a CDS into plain text for a subclass's processing. read copies the
 * input feature's file into the system temp directory and writes the extracted text beside it as a
 * source file. analysis sets each given file as source, calls process, and collects outputFile.
 * write stores outputFile in the output feature and then deletes all three temp files. The three
 * File fields are the shared state, so calls must go read, then process or analysis, then write,
 * and one instance handles one document at a time.
 */
package udms.core.plugins.analyzer;

import edu.zju.udms.text.extractor.TextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.ToTextContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import udms.core.plugins.analyzer.exception.AnalyzerException;
import udms.core.plugins.analyzer.exception.ReadCDSException;
import udms.core.plugins.analyzer.exception.WriteCDSException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.repository.api.CDS;
import udms.core.repository.api.Repository;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.store.exception.BlobException;
import udms.core.utils.CDSReader;
import udms.core.utils.CDSWriter;

/**
 * This is the abstract Document Analyzer class which extracts CDS file feature,
 * processes the feature and after processing writes the feature to CDS.
 */
public abstract class DocumentAnalyzer extends ObjectAnalyzer {

	private static Logger logger = Logger.getLogger(DocumentAnalyzer.class);
	
	/**
	 * Keys into the analysis definition's input and output name maps; the CDS feature name is the
	 * value each key maps to, not these strings.
	 */
	public static final String INPUT_FEATURE_NAME = "input_document";
	public static final String OUTPUT_FEATURE_NAME = "output_document";

	private File inputFile;
	private File outputFile;
	/**
	 * Holds the plain-text copy of inputFile after read; analysis overwrites it with each element
	 * it is given.
	 */
	private File source;

	public DocumentAnalyzer(AnalysisDefinition analyzeDefinition) {
		super(analyzeDefinition);
	}

	public DocumentAnalyzer(
			AnalysisDefinition analyzeDefinition, Repository repository) {
		super(analyzeDefinition, repository);
	}

	@Override
	public boolean  read(CDS cds) throws ReadCDSException {
		
		AnalysisDefinition ad = this.getAnalysisDefinition();
		// Map.get gives null when the definition has no entry for this key, and CDSReader then
		// receives a null feature name.
		String inputFeature = ad.getInputFeatureNameMap().get(INPUT_FEATURE_NAME);
		String storePath = System.getProperty("java.io.tmpdir"); // TODO: update the path to tempDir instead
		
		try {
			inputFile = CDSReader.readFile(cds, inputFeature, storePath);		
			// Example: temp dir /tmp and input report.pdf give /tmp/source_report.pdf, so the text
			// file sits beside the copied input.
			source = new File( storePath + "/source_" + inputFile.getName());
			// textExtract prints or logs its failures and does not rethrow them, so read returns
			// true even when the source file ends up empty or absent.
			textExtract (inputFile, source);
			return true;
		} catch (FeatureNameNotFoundException e) {
			throw new ReadCDSException("Document Analyzer: Feature Name Not Found Exception");
		} catch (IllegalArgumentException e) {
			throw new ReadCDSException("Document Analyzer: Illegal Argument Exception");
		} catch (BlobException e) {
			throw new ReadCDSException("Document Analyzer: Blob Exception");
		} catch (IOException e) {
			throw new ReadCDSException("Document Analyzer: IO Exception");
		}
	}

	@Override
	public boolean write(CDS cds) throws WriteCDSException {
		
		AnalysisDefinition ad = this.getAnalysisDefinition();
		String outputFeature = ad.getOutputFeatureNameMap().get(OUTPUT_FEATURE_NAME);
		try {
			CDSWriter.writeFile(cds, outputFeature, outputFile);
		} catch (FeatureNameNotFoundException e) {
			throw new WriteCDSException("Document Analyzer: Feature Name Not Found");
		} catch (IllegalFeatureValueException e) {
			throw new WriteCDSException("Document Analzyer: Illegal Feature Value Exception");
		} catch (IllegalArgumentException e) {
			throw new WriteCDSException("Document Analzyer: Illegal Argument Exception");
		} catch (IOException e) {
			throw new WriteCDSException("Document Analzyer: IO Exception");
		}finally {
			// This runs on success and on every exception, so the temp files are removed either
			// way; the fields still point at the deleted files afterwards.
			if (inputFile != null) {
				inputFile.delete();
			}
			
			if (source != null) {
				source.delete();
			}
			
			if (outputFile != null) {
				outputFile.delete();
			}
		}
		
		return true;
	}

	@Override
	public Object[] analysis(Object[] source) throws AnalyzerException {

		// There is one result per input, in the same order. Element i is whatever outputFile holds
		// after process runs on element i, so if process leaves outputFile untouched the previous
		// value repeats.
		File[] result = new File[source.length];
		
		for (int i=0; i<source.length; i++) {
			// Assigns the field, not the parameter of the same name; a non-File element throws
			// ClassCastException here.
			this.source = (File)source[i];
			this.process();
			result[i] = this.outputFile;   // assume the array element is File

		}
		
		return result;
	}
	
	/**
	 * Detects the MIME type with Tika from the file's name and content; on an IOException it
	 * prints the trace and returns an empty string.
	 */
	private String getDocumentType (final File file) {
	
		TikaConfig tikaConfig = TikaConfig.getDefaultConfig();
		Tika tika = new Tika(tikaConfig);
		String type = "";
		try {
			type = tika.detect(file);
		}catch (IOException e){
			// TODO; handle the exception
			e.printStackTrace();
		}
		return new String (type);
	}
	
	/**
	 * Looks up the detected type among the parsers AutoDetectParser knows; returns true only when
	 * one is registered for exactly that media type.
	 */
	private boolean checkSupported(final File file){
		AutoDetectParser parser =new AutoDetectParser();
		//get all current supported document types
		Map<MediaType,Parser> parsers = parser.getParsers();
		//get the type of current file
		String type=this.getDocumentType(file);
		MediaType mediaType = MediaType.parse(type);
		//get the parser of current type
		Parser p=parsers.get(mediaType);
		
		// no parser
		if(p==null)
			return false;
		else 
			return true; // is supported 
	}
	
	private void textExtract(File in, File out) {

		
		// An unsupported type is only logged; extraction still goes ahead below.
		if(!checkSupported(in)) {
			// TODO: clean the directory
			logger.info("the parser for this kind does not exit");
		}
		
		String type = getDocumentType (in);
		MediaType mediaType = MediaType.parse(type);
		
		// use another method to get web page content 
		//The web page format is the last one now.
		//TODO: need to find a better solution in the future.
		if (new MediaType("application", "xhtml+xml").equals(mediaType)) {
			

			// XHTML goes through TextExtractor instead of Tika. The text is written with
			// FileWriter's platform default charset, and any exception is only logged.
			try {
				TextExtractor extractor = TextExtractor.getInstance();
				String res = extractor.extract(in);

				FileWriter writer = new FileWriter (out);
				writer.write(res);
				writer.close();
				
			}catch(Exception e){
				logger.error("error when extract from web pae.");
			}
			
			// Skips the Tika path and the empty-output check for XHTML.
			return;
		}
		
		// try-with-resources closes and flushes the UTF-8 writer before out.length() is checked
		// below.
		try (FileInputStream fileInputStream=new FileInputStream(in);
			FileOutputStream fileOutputStream=new FileOutputStream(out);
			OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream,"utf-8")) {
			Parser parser=new AutoDetectParser();
			ContentHandler contentHandler=new ToTextContentHandler(outputStreamWriter);
			Metadata metadata=new Metadata();
			ParseContext parseContext=new ParseContext();
			// Registering the parser in the context lets Tika parse embedded documents with the
			// same auto-detecting parser.
			parseContext.set(Parser.class, parser);
			parser.parse(fileInputStream, contentHandler, metadata, parseContext);
		}  catch (IOException ioException) {
                 ioException.printStackTrace();
             } catch (SAXException saxException) {
             	        saxException.printStackTrace();
             } catch (TikaException tikaException) {
             	        tikaException.printStackTrace();
             }
		
		// A zero length also results when parsing threw, since those exceptions are only printed.
		if (out.length() == 0) {
			logger.info("this document does not have any string content");
		}
	}

	public File getInputFile() {
		return inputFile;
	}

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public File getSource() {
		return source;
	}

	public void setSource(File source) {
		this.source = source;
	}

}
