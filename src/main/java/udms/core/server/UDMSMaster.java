package udms.core.server;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.thrift.transport.TTransportException;

/**
 * UDMSMaster is for the master of UDMS.
 * <p>
 * 
 **/
public class UDMSMaster {

	/**
	 * <ul>
	 * <li>
	 * Entry point of UDMSMaster.</li>
	 * <li>
	 * Initialize UDMS server</li>
	 * <li>
	 * Launch UDMS server.</li>
	 * </ul>
	 * @param args
	 *            <ul>
	 *            <li>args[0]: path of application.xml</li>
	 *            <li>args[1]: path of log4j.properties</li>
	 *            <li>args[2]: set up thrift server or not, true for yes
	 *            otherwise no</li>
	 *            </ul>
	 */
	public static void main(String[] args) {
		Logger log = Logger.getLogger(UDMSMaster.class);
		String usage = "Usage: UDMSMaster MasterConfigFilePath Log4jConfigFilePath setupThriftOrNot";
		// Exactly three arguments are required. Any other count prints the usage and returns
		// before logging, beans or servers are set up.
		if (args.length != 3) {
			log.error("The argument number should be 3. \n " + usage);
			System.out.println(usage);
			return;
		}

		// set logger configuration to auto-check every 10 seconds
		PropertyConfigurator.configureAndWatch(args[1], 10000);
		// initialize a client access, contains all components we need, use
		// spring to manage beans
		ServerBeansContainer.initialize(args[0]);

		// Only the exact, case-sensitive string "true" starts the Thrift servers. Any other value
		// skips them.
		if (args[2].equals("true")) {
			
			// launch ThriftUDMS
			try {
				// A failure here skips the connection server start below. The failure is logged by
				// message only.
				ThriftUDBCServer.start();           //launch UDBC Thrift Server
				ThriftConnectionServer.start();     //launch Monitor Thrift Server
			} catch (NumberFormatException e) {
				log.error(e.getMessage());
			} catch (TTransportException e) {
				log.error(e.getMessage());
			}
		}
		
	}
}
