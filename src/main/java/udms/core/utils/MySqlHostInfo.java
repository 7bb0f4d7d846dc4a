/*
 * Connection details of one MySQL host, compared field by field so an instance can key a hash map.
 */
package udms.core.utils;

import java.util.Objects;

/**
 * Address and credentials of a MySQL host; equal when all four fields are equal.
 */
public class MySqlHostInfo {

    public String ip;
    public String port;
    public String username;
    public String password;

    public MySqlHostInfo(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Null or another type fails instanceof; two null fields count as equal, and port compares as
     * text.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MySqlHostInfo)) {
            return false;
        }
        MySqlHostInfo other = (MySqlHostInfo) obj;
        return Objects.equals(ip, other.ip) && Objects.equals(port, other.port)
                && Objects.equals(username, other.username) && Objects.equals(password, other.password);
    }

    /**
     * Uses the same fields as equals; changing a public field breaks lookup of a stored key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ip, port, username, password);
    }
}
