/*
 * Keeps row locks in an HBase table, with one table row per locked row key and the holder id,
 * start time, timeout and primary key stored in a single column family. checkAndLock writes all
 * four columns only while no holder id is stored yet; on a clash it reads back the existing lock
 * so the caller can inspect it. checkAndUnLock removes the lock only when the given holder still
 * owns it, while unlock removes it unconditionally. The timeout defaults to 60 000 ms and is only
 * stored here for callers to read.
 */
package udms.core.log.impl;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.utils.Pair;

public class LockManager {

    static Logger logger = Logger.getLogger(LockManager.class.getName());

    /**
     * Column family used when no family is given to the constructor; the four qualifiers below
     * name the columns of one lock.
     */
    private final byte[] DefaultLockCF = Bytes.toBytes("LockFamily");
    private final byte[] TidQualifier = Bytes.toBytes("tid");
    private final byte[] LockStartQualifier = Bytes.toBytes("lockstart");
    private final byte[] TimeoutQualifier = Bytes.toBytes("timeout");
    private final byte[] PrimaryQualifier = Bytes.toBytes("primary");

    private final HTableInterface locktable;
    private final byte[] Family;
    private final long timeout;

    public LockManager(HTableInterface locktable, byte[] family, long timeout) {
        this.locktable = locktable;
        this.Family = family;
        this.timeout = timeout;
    }
    public LockManager(HTableInterface locktable, byte[] family) {
        this.locktable = locktable;
        this.Family = family;
        this.timeout = 60000; //ms
    }
    public LockManager(HTableInterface locktable) {
        this.locktable = locktable;
        this.Family = DefaultLockCF;
        this.timeout = 60000; // ms
    }

    public Pair<Boolean,Lock> checkAndLock(byte[] rowkey, Lock lock) throws IOException {

        // Starts from success with the caller's lock and is replaced only if the conditional put
        // is refused.
        Pair<Boolean,Lock> res = new Pair<Boolean, Lock>(true,lock);
        boolean flag = false;
        Put put =new Put(rowkey);
        put.add(Family,TidQualifier,Bytes.toBytes(lock.getLocker()));
        put.add(Family,LockStartQualifier,Bytes.toBytes(lock.getLockStart()));
        put.add(Family,TimeoutQualifier,Bytes.toBytes(lock.getLockTimeOut()));
        put.add(Family,PrimaryQualifier,lock.getPrimaryLock());
        // checkAndPut with a null expected value succeeds only while the tid column is absent, so
        // of two concurrent callers only one can take the lock.
        flag = locktable.checkAndPut(rowkey,Family,TidQualifier,null,put);

        if(!flag){
            // If the holder releases between the refused put and this read, getLock returns null
            // and the pair carries false with a null lock.
            Lock oldLock = getLock(rowkey);
            res = new Pair<Boolean, Lock>(false,oldLock);
        }

        return res;

    }

    public boolean checkAndUnLock(byte[] rowkey, byte[] locker) throws IOException {

        Delete delete = new Delete(rowkey);
        // Deletes the whole lock row only if its tid equals locker, so one holder cannot release
        // another's lock; otherwise it returns false.
        boolean res = locktable.checkAndDelete(rowkey,Family,TidQualifier,locker,delete);

        return res;
    }

    public long getLockTimeOut() {
        return timeout;
    }
    public byte[] getLockColumnFamily() {
        return Family;
    }
    public byte[] getTidQualifier() {
        return TidQualifier;
    }
    public byte[] getLockStartQualifier() {
        return LockStartQualifier;
    }
    public byte[] getTimeOutQualifier() {
        return TimeoutQualifier;
    }
    public byte[] getPrimaryQualifier() {
        return PrimaryQualifier;
    }

    public Lock getLock(byte[] rowkey) throws IOException {

        Get get = new Get(rowkey);
        get.addFamily(Family);
        Result result = locktable.get(get);
        // No lock stored for this row key gives null rather than a Lock.
        if(result.isEmpty()) {
            return null;
        }
        byte[] tid = result.getValue(Family,TidQualifier);
        long timestart = Bytes.toLong(result.getValue(Family,LockStartQualifier));
        long timeout = Bytes.toLong(result.getValue(Family,TimeoutQualifier));
        byte[] primary = result.getValue(Family,PrimaryQualifier);
        Lock lock = new Lock(Bytes.toString(tid),timestart,timeout,primary);
        return lock;
    }

    /**
     * Removes the lock without checking its holder and reports an IOException as false instead of
     * throwing it.
     */
    public boolean unlock(byte[] rowkey) {

        boolean res = true;
        Delete delete = new Delete(rowkey);
        try {
            locktable.delete(delete);
        } catch (IOException e) {
            res = false;
        }
        return res;
    }
}
