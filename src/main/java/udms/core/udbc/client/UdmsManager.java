/*
 * Wraps one UDMSClient and a single shared Statement for running update and query strings. Both
 * constructors connect at once, reading the admin password from key udms.AdminPassword of the
 * properties file (default ./conf/udms.properties). A failed connect is only printed and logged,
 * so later calls can fail on a null client or statement. error_action logs an exception, closes
 * and reconnects, and finalize tries close as a last resort.
 */
package udms.core.udbc.client;

import java.io.IOException;

import org.apache.log4j.Logger;

import udms.core.DIndex.util.PropertyUtil;
import udms.core.repository.api.BlobManager;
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

public class UdmsManager {

	private UDMSClient ulClient;
	private Statement statement;

	public UDMSClient getUlClient() {
		return ulClient;
	}

	public void setUlClient(UDMSClient ulClient) {
		this.ulClient = ulClient;
	}

	/**
	 * The logger is static, so it is shared by every instance, and setLogger changes it for all of
	 * them.
	 */
	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		UdmsManager.logger = logger;
	}

	public BlobManager getBlobManager() {
		return blobManager;
	}

	public void setBlobManager(BlobManager blobManager) {
		this.blobManager = blobManager;
	}

	public Statement getStatement() {
		return statement;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	private static Logger logger = Logger.getLogger(UdmsManager.class);


	/**
	 * Only set and read through its accessors; connecting never assigns it.
	 */
	private BlobManager blobManager;

	private String User = "admin";
	private String Passwd;
	private String configfileString = "./conf/udms.properties";
	/**
	 * These public fields are not read anywhere in this class.
	 */
	public String fileuploadString = "'D:\\tmp\\temp1.jpg'";
	// 图片服务器
	public String imageurl = "http://10.21.51.85:8080/UDMSServer/ImageShow?id=";
	public String vblobString = "http://192.168.1.104/blobs/";

	// 构造方法
	public UdmsManager() {
		this.connect_udms();
	}

	public UdmsManager(String configfileString) {
		this.configfileString = configfileString;
		this.connect_udms();
	}

	/**
	 * The steps must run in this order: the password before the client, and the client before the
	 * statement. A failure stops the sequence, so a missing properties file leaves ulClient and
	 * statement null.
	 */
	private void connect_udms() {
		try {
			Passwd = PropertyUtil.loadProperties(configfileString).getProperty("udms.AdminPassword");
			ulClient = new UDMSClient(User, Passwd, configfileString);

			System.out.println("connect!");
			statement = this.createStatement();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
	}

	/**
	 * Runs at most once, and only if the garbage collector reclaims the object, so it cannot be
	 * relied on to close the client.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();// 在释放内存前，尝试释放资源。
		super.finalize();
	}

	/**
	 * Errors are printed and swallowed, including the NullPointerException thrown when connecting
	 * never set ulClient.
	 */
	public void close() {
		try {
			ulClient.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Statement createStatement() {

		return ulClient.createStatement();
	}

	/**
	 * If reconnecting fails partway, the fields may still hold the closed client or its old
	 * statement.
	 */
	public void error_action(Exception e) {
		getLogger().error(e);
		close();
		connect_udms();
	}

	public void useNamespace(String namespace) throws BlobException,
			IOException, Exception {
		// Sets the namespace for later commands only through this same statement object.
		statement.executeUpdate("use " + namespace);
	}

	public void executeUpdate(String cmd) throws BlobException, IOException,
			Exception {
		statement.executeUpdate(cmd);
	}

	public ResultSet executeQuery(String query)
			throws NameSpaceNotFoundException, CTSNotFoundException,
			FeatureNameNotFoundException, BlobException,
			IllegalFeatureValueException, InvalidCDSException,
			FeatureTypeNotFoundException, TypeException, CDSException,
			CDSLockedException, IOException, ParseException, Exception {
		return statement.executeQuery(query);
	}

	/**
	 * Switches to WebMediaDSv1, then sends the same command up to 1000 times.
	 */
	public static void main(String[] args) {
		UdmsManager udmsManager = new UdmsManager();

		try {
			udmsManager.executeUpdate("use WebMediaDSv1");
			// Stops at the first command that throws. Every catch and the success path close the
			// client.
			for (int i = 0; i < 1000; i++) {
				String cmd = "insert ";
				udmsManager.executeUpdate(cmd);
			}
			udmsManager.close();
		} catch (BlobException e) {
			udmsManager.close();
			e.printStackTrace();
		} catch (IOException e) {
			udmsManager.close();
			e.printStackTrace();
		} catch (Exception e) {
			udmsManager.close();
			e.printStackTrace();
		}
	}
}
