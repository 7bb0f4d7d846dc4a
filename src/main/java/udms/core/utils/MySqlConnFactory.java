/*
 * Keeps a registry of MySQL host credentials in static collections shared by every instance,
 * giving each newly registered host a key made of SQLHOST_PREFIX plus a running counter. The
 * constructors load a JDBC driver class and register one host, and getConn or getConnByCTS build a
 * LocalMySqlConn from a registered entry.
 */
package udms.core.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MySqlConnFactory {

    public static String SQLHOST_PREFIX = "SqlHost_";
    /**
     * Next key number, shared by all instances: the first new host gets "SqlHost_0", the second
     * "SqlHost_1".
     */
    public static int hostNum = 0;

    /**
     * The set detects duplicates and the map resolves keys; registerHostInfo updates both
     * together.
     */
    private static Set<MySqlHostInfo> sqlHosts = new HashSet<MySqlHostInfo>();
    private static Map<String, MySqlHostInfo> sqlHostsMap = new HashMap<String, MySqlHostInfo>();

    public MySqlConnFactory() {
    }

    public MySqlConnFactory(String host, String port, String username) {
        this(host, port, username, "PASSWORD_PLACEHOLDER");
    }

    public MySqlConnFactory(String host, String port, String username, String password) {
        // Uses the com.mysql.jdbc.Driver class name as the default driver.
        this("com.mysql.jdbc.Driver", host, port, username, password);
    }

    public MySqlConnFactory(String driver, String host, String port, String username, String password) {
        try {
            // Loading the driver class lets it register with DriverManager; a missing class
            // becomes an unchecked RuntimeException.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Error loading MySql Driver.", e);
        }

        MySqlHostInfo hostInfo = new MySqlHostInfo(host, port, username, password);
        registerHostInfo(hostInfo);
        System.out.println(sqlHosts.size());
    }

    /**
     * Duplicates are judged by MySqlHostInfo's equals and hashCode; a duplicate returns false and
     * uses no key number.
     */
    public boolean registerHostInfo(MySqlHostInfo hostInfo) {
        if (!sqlHosts.contains(hostInfo)) {
            sqlHosts.add(hostInfo);
            sqlHostsMap.put(SQLHOST_PREFIX + String.valueOf(hostNum), hostInfo);
            hostNum++;
            return true;
        }
        return false;
    }

    public Set<MySqlHostInfo> getHostInfo() {
        // Returns the static set itself, so changes made through it affect every instance.
        return sqlHosts;
    }

    public Map<String, MySqlHostInfo> getSqlHosts() {
        return sqlHostsMap;
    }

    public Connection getConn(String hostName) {
        // An unregistered key gives null here, and the field access below throws
        // NullPointerException.
        MySqlHostInfo hostInfo = sqlHostsMap.get(hostName);
        return new LocalMySqlConn(hostInfo.ip, hostInfo.port, hostInfo.username, hostInfo.password);
    }

    public Connection getConnByCTS(String ctsNameStr) {
        // Always uses the first registered host
        MySqlHostInfo hostInfo = sqlHostsMap.get(SQLHOST_PREFIX + "0");
        return new LocalMySqlConn(hostInfo.ip, hostInfo.port, hostInfo.username, hostInfo.password);
    }

    public static void main(String[] args) {
        String hostName = "192.168.1.108";
        MySqlConnFactory fac = new MySqlConnFactory(hostName, "3306", "root");
        Connection conn = fac.getConnByCTS(hostName);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareCall("create database `test2`");
            ps.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
