package udms.core.utils;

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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MySqlHostInfo)) {
            return false;
        }
        MySqlHostInfo other = (MySqlHostInfo) obj;
        return eq(ip, other.ip) && eq(port, other.port) && eq(username, other.username)
                && eq(password, other.password);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { ip, port, username, password });
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
