/*
 * Measures wall-clock time for threadNum worker threads, each with its own client and statement,
 * all switched to database Web before the tests. insert1 has every worker run loop inserts of two
 * text features and an image file. read1 has every worker walk its own result set for up to loop
 * rows, reading each image blob. A start latch holds the workers until the timer starts, and a
 * done latch lets the test wait for all of them. Afterwards FlickrImage is emptied and every
 * client is closed.
 */
package udms.core.udbc.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.store.exception.BlobException;
import udms.core.udbc.client.api.ResultSet;
import udms.core.udbc.client.api.Statement;
import udms.core.udbc.client.impl.UDMSClient;

public class UDBCThreadPerformanceTest {
	private static byte[] bytes = new byte[1024 * 1024 * 10];

	/**
	 * Uses UDBCPerformanceTest's logger name, so both classes log to the same category.
	 */
	private static final Logger log = Logger
			.getLogger(UDBCPerformanceTest.class);
	private static final int threadNum = 1;
	/**
	 * Inserts per worker in insert1, and the most rows each worker reads in read1.
	 */
	private static final int loop = 10000;
	private static UDMSClient[] udmsClient;
	private static Statement[] statement;

	static {
		PropertyConfigurator.configureAndWatch(
				"test/UDBCPerformanceTest.properties", 10000);
		udmsClient = new UDMSClient[threadNum];
		statement = new Statement[threadNum];
	}

	@BeforeClass
	public static void init() throws BlobException, Exception {
		for (int i = 0; i != threadNum; i++) {

			udmsClient[i] = new UDMSClient("admin", "123");
			statement[i] = udmsClient[i].createStatement();
			statement[i].executeUpdate("use Web");
		}

	}

	@AfterClass
	public static void end() throws BlobException, Exception {
		statement[0].executeUpdate("delete from FlickrImage");
		for (int i = 0; i != threadNum; i++) {

			udmsClient[i].close();
		}
	}

	@Test
	public void insert1() throws BlobException, IOException, Exception {

		final CountDownLatch countDownLatch = new CountDownLatch(threadNum);
		// Holds threadNum + 1 counts: one per started thread plus a last one from the test thread,
		// so with threadNum = 1 the workers stay blocked until the timer has started.
		final CountDownLatch threadToStartLatch = new CountDownLatch(
				threadNum + 1);

		for (final Statement s : statement) {
			new Thread(new ThreadInsert(s, countDownLatch, threadToStartLatch))
					.start();
			threadToStartLatch.countDown();
		}

		long a = System.currentTimeMillis();

		threadToStartLatch.countDown();
		// A worker counts down once its loop finishes or fails, so this waits for every thread
		// to stop inserting.
		countDownLatch.await();

		System.out.println((System.currentTimeMillis() - a));
		log.info((System.currentTimeMillis() - a));
	}

	@Test
	public void read1() throws BlobException, IOException, Exception {

		// Each reader gets its own 10 MiB buffer, so threads never write into the same array.
		byte[][] bytess = new byte[threadNum][1024 * 1024 * 10];
		ResultSet[] rs = new ResultSet[threadNum];
		for (int i = 0; i != threadNum; i++) {
			// Queries run before the threads start, so their time is outside the measurement.
			rs[i] = statement[i].executeQuery("select from FlickrImage");

		}

		final CountDownLatch countDownLatch = new CountDownLatch(threadNum);
		final CountDownLatch threadToStartLatch = new CountDownLatch(
				threadNum + 1);

		for (int i = 0; i != threadNum; i++) {
			new Thread(new ThreadRead(bytess[i], udmsClient[i], rs[i],
					countDownLatch, threadToStartLatch)).start();
			threadToStartLatch.countDown();
		}

		long a = System.currentTimeMillis();

		threadToStartLatch.countDown();
		countDownLatch.await();

		System.out.println((System.currentTimeMillis() - a));
	}

	/**
	 * Worker that waits at the start gate, runs loop inserts through its statement, and counts the
	 * done latch down in finally, so the waiting test is released even after an exception.
	 */
	public class ThreadInsert implements Runnable {
		Statement statement;
		CountDownLatch countDownLatch;
		CountDownLatch threadToStartLatch;

		public ThreadInsert(Statement statement, CountDownLatch countDownLatch,
				CountDownLatch threadToStartLatch) {
			this.statement = statement;
			this.countDownLatch = countDownLatch;
			this.threadToStartLatch = threadToStartLatch;
		}

		@Override
		public void run() {

			try {
				threadToStartLatch.await();
				for (int i = 0; i != loop; i++) {
					statement
							.executeUpdate("insert into FlickrImage (title,username,image) values ('1234567890','11111111111111',@'d:/100k.txt')");
				}
			} catch (BlobException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				countDownLatch.countDown();
			}
		}
	}

	/**
	 * Worker that, once released, reads up to loop rows of its result set, stops early when next()
	 * returns false, and always counts the done latch down on exit.
	 */
	public class ThreadRead implements Runnable {
		UDMSClient udmsClient;
		ResultSet rs;
		CountDownLatch countDownLatch;
		CountDownLatch threadToStartLatch;
		byte[] bytes;

		public ThreadRead(byte[] bytes, UDMSClient udmsClient, ResultSet rs,
				CountDownLatch countDownLatch, CountDownLatch threadToStartLatch) {
			this.bytes = bytes;
			this.udmsClient = udmsClient;
			this.countDownLatch = countDownLatch;
			this.threadToStartLatch = threadToStartLatch;
			this.rs = rs;
		}

		@Override
		public void run() {

			try {
				threadToStartLatch.await();
				int i = 0;
				while (i++ != loop) {

					if (rs.next()) {
						for (InputStream inputStream : udmsClient.getBlob(rs
								.getCDS().getId().toString(), "image")) {
							inputStream.read(bytes);
						}
					} else {
						break;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				countDownLatch.countDown();
			}
		}
	}
}
