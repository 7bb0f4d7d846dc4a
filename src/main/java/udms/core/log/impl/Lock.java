/*
 * Holds one row lock: the holder's id, when the lock started, how long it lasts, and the primary
 * lock's key bytes. LockManager writes these four values as columns and rebuilds a Lock from them.
 */
package udms.core.log.impl;

import org.apache.hadoop.hbase.util.Bytes;

public class Lock {
    private String locker;
    private long lockstart;
    private long timeout;
    private byte[] primary;

    public Lock(String locker, long timestart, long timeout, byte[] primary) {
        this.locker = locker;
        this.lockstart = timestart;
        this.timeout = timeout;
        this.primary = primary;
    }

    public String getLocker() {
        return locker;
    }

    public long getLockStart() {
        return lockstart;
    }

    public long getLockTimeOut() {
        return timeout;
    }

    public byte[] getPrimaryLock() {
        return primary;
    }

    /**
     * Two locks are equal only when holder, start, timeout and primary all match; primary is
     * compared by byte content, not by array identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Lock other = (Lock) obj;
        if (!locker.equals(other.getLocker()))
            return false;
        if (lockstart != other.getLockStart() || timeout != other.getLockTimeOut()) {
            return false;
        }
        if (!Bytes.equals(primary,other.getPrimaryLock()))
            return false;

        return true;
    }
}
