/*
 * Times statements against the FlickrImage data of database Web through one client and one
 * statement, both opened before all tests. The tests run batches of 1000 inserts with a short
 * title, a 1000-character title, three 1000-character features, or an image given by file path,
 * and read up to 100 rows with or without their image blobs. Each statement is bracketed by two
 * log lines with the current time in milliseconds, so per-statement latency can be read from the
 * log. After all tests every FlickrImage record is deleted and the client is closed.
 */
package udms.core.udbc.client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.repository.exception.CTSNotFoundException;
import udms.core.repository.exception.FeatureNameNotFoundException;
import udms.core.repository.exception.FeatureTypeNotFoundException;
import udms.core.repository.exception.IllegalFeatureValueException;
import udms.core.repository.exception.NameSpaceNotFoundException;
import udms.core.repository.exception.TypeException;
import udms.core.store.exception.BlobException;
import udms.core.store.exception.CDSException;
import udms.core.store.exception.CDSLockedException;
import udms.core.store.exception.InvalidCDSException;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.impl.UDMSClient;
import udms.core.udbc.server.impl.ParseException;

public class UDBCPerformanceTest {
	private static final Logger log = Logger
			.getLogger(UDBCPerformanceTest.class);
	private static UDMSClient udmsClient;
	private static Statement statement;

	static {
		// Loads log4j settings from this file and checks it for changes every 10000 ms, so log
		// levels can be changed during a long run.
		PropertyConfigurator.configureAndWatch(
				"test/UDBCPerformanceTest.properties", 10000);
	}

	private static String to1000String() {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i != 1000; i++) {
			stringBuffer.append('a');
		}
		return stringBuffer.toString();
	}

	/**
	 * Built once when the class loads; both insert strings embed this same 1000-character text.
	 */
	private static final String ks = to1000String();
	private static final String insert2String = new StringBuilder(
			"insert into FlickrImage (title) values ('").append(ks).append("')")
			.toString();
	/**
	 * title, username and userid each get the 1000-character text, so one statement carries about
	 * 3000 characters of values.
	 */
	private static final String insert3String = new StringBuilder(
			"insert into FlickrImage (title,username,userid) values ('")
			.append(ks).append("','").append(ks).append("','").append(ks)
			.append("')").toString();

	/**
	 * 1024 * 1024 * 10 = 10485760 bytes; read2 reads every image stream into this one buffer.
	 */
	private static byte[] bytes = new byte[1024 * 1024 * 10];

	@BeforeClass
	public static void init() throws BlobException, Exception {
		udmsClient = new UDMSClient("admin", "123");
		statement = udmsClient.createStatement();
		statement.executeUpdate("use Web");
	}

	@AfterClass
	public static void end() throws BlobException, Exception {
		statement.executeUpdate("delete from FlickrImage");
		udmsClient.close();
	}

	@Test
	public void insert1() throws BlobException, IOException, Exception {

		// Only insert1 prints the total elapsed milliseconds for its 1000 inserts to standard
		// output.
		long a = System.currentTimeMillis();
		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			statement
					.executeUpdate("insert into FlickrImage (title) values ('1234567890')");
			log.info(System.currentTimeMillis());
		}
		System.out.println((System.currentTimeMillis() - a));
	}

	@Test
	public void insert2() throws BlobException, IOException, Exception {

		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			statement.executeUpdate(insert2String);
			log.info(System.currentTimeMillis());
		}
	}

	@Test
	public void insert3() throws BlobException, IOException, Exception {

		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			statement.executeUpdate(insert3String);
			log.info(System.currentTimeMillis());
		}
	}

	@Test
	public void insertBlob1() throws BlobException, IOException, Exception {
		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			// The value is written as @ followed by a quoted file path; insertBlob1 to insertBlob3
			// differ only in the file named.
			statement
					.executeUpdate("insert into FlickrImage (image) values (@'d:/1k.txt')");
			log.info(System.currentTimeMillis());
		}
	}

	@Test
	public void insertBlob2() throws BlobException, IOException, Exception {
		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			statement
					.executeUpdate("insert into FlickrImage (image) values (@'d:/100k.txt')");
			log.info(System.currentTimeMillis());
		}
	}

	@Test
	public void insertBlob3() throws BlobException, IOException, Exception {
		for (int i = 0; i != 1000; i++) {

			log.info(System.currentTimeMillis());
			statement
					.executeUpdate("insert into FlickrImage (image) values (@'d:/10m.txt')");
			log.info(System.currentTimeMillis());
		}
	}

	@Test
	public void read1() throws NameSpaceNotFoundException,
			CTSNotFoundException, FeatureNameNotFoundException, BlobException,
			IllegalFeatureValueException, InvalidCDSException,
			FeatureTypeNotFoundException, TypeException, CDSException,
			CDSLockedException, IOException, ParseException, Exception {

		ResultSet rs = statement.executeQuery("select from FlickrImage");
		int i = 0;
		// Compares i before incrementing it, so at most 100 rows are read; the printed i is the
		// number of rows read plus one when the results run out, and 101 after a full 100.
		while (i++ != 100) {

			log.info(System.currentTimeMillis());
			if (rs.next()) {
				rs.getCDS();
			} else {
				break;
			}
			log.info(System.currentTimeMillis());
		}

		System.out.println(i);
	}

	@Test
	public void read2() throws NameSpaceNotFoundException,
			CTSNotFoundException, FeatureNameNotFoundException, BlobException,
			IllegalFeatureValueException, InvalidCDSException,
			FeatureTypeNotFoundException, TypeException, CDSException,
			CDSLockedException, IOException, ParseException, Exception {

		ResultSet rs = statement.executeQuery("select from FlickrImage");
		int i = 0;
		while (i++ != 100) {

			log.info(System.currentTimeMillis());
			if (rs.next()) {
				// getBlob takes the record id as text and the feature name; each returned stream
				// gets one read into the shared buffer and is closed in finally even if the read
				// throws.
				for (InputStream inputStream : udmsClient.getBlob(rs.getCDS()
						.getId().toString(), "image")) {
					try {
						inputStream.read(bytes);
					} finally {
						inputStream.close();
					}
				}
			} else {
				break;
			}
			log.info(System.currentTimeMillis());
		}

		System.out.println(i);
	}

	@Test
	public void sx() {

	}
}
