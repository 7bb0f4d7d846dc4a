/*
 * Defines the HBase schema as enums that pair each table, column-family or column name with its
 * byte encoding, and builds one HTableDescriptor per table from those names. A factory instance
 * points an HBaseConfiguration at a ZooKeeper quorum and port, rebuilds the shared static
 * descriptors and indexes them by UDMS_Table in table_map. getTable opens a table and creates it
 * from its descriptor when it is absent, unless told not to; deleteTable and deleteAllTable
 * disable and then drop tables. Each of these calls opens its own HBaseAdmin and closes it before
 * returning, so no admin connection outlives a call.
 */
package udms.core.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.log4j.Logger;

import udms.core.process.taskproducer.impl.MessageUtils;

public class HBaseTableFactory {

    // ################################ AC_Column Families
    // #######################################
    public enum AC_Cf {
        /**
         * Column family of the AuditConf table, added to acTableDescriptor in setupDescriptors.
         */
        EXCEPTIONS("Exceptions");

        public final String name;
        /**
         * Encoded once with Bytes.toBytes, which uses UTF-8, so HBase calls that take byte arrays
         * can use it directly; every enum below repeats this name-plus-bytes pattern.
         */
        public final byte[] bytes;

        private AC_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Audit_Column Families
    // #######################################
    public enum Audit_Cf {
        AUDITLOG("AuditLog");

        public final String name;
        public final byte[] bytes;

        private Audit_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ CDS_Column Families
    // #######################################
    public enum CDS_Cf {
        /**
         * All six families are added to cds_table, so a cds_table created by getTable has exactly
         * these families.
         */
        SYSTEM("system"), DELINK("delink"), DATA("data"), WAL("wal"), HISTORY("history"), LOCK("lock");

        public final String name;
        public final byte[] bytes;

        private CDS_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    public enum CDS_Col {
        /**
         * A column qualifier rather than a family; setupDescriptors never adds it as a family.
         */
        CTS_NAME("cts_name");

        public final String name;
        public final byte[] bytes;

        private CDS_Col(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ############################### CdsToShard_Column families
    // ##########################################
    public enum CdsToShard_Cf {
        SHARD("Shard");

        public final String name;
        public final byte[] bytes;

        private CdsToShard_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ DataType_Column Families
    // #######################################
    public enum DT_Cf {
        /**
         * The three families of the DataType table, in the order setupDescriptors adds them.
         */
        FEATURETYPE("FeatureType"), MIXIN("Mixin"), PROPERTIES("Properties");

        public final String name;
        public final byte[] bytes;

        private DT_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    public enum DT_PROP {
        /**
         * A qualifier name; setupDescriptors adds no family built from it.
         */
        PRIMARYKEY("PrimaryKey");

        public final String name;
        public final byte[] bytes;

        private DT_PROP(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Metafile_Column families -- Analysis, Indexer, Search, Searcher
    // ##################################
    public enum MT_Cf {
        /**
         * One family name shared by six tables: AnalysisDefinition, Analyzer, IndexDefinition,
         * Indexer, SearchDefinition and Searcher each get a family built from it.
         */
        METAFILE("MetaFile");

        public final String name;
        public final byte[] bytes;

        private MT_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ FeatureType_Column Families
    // #######################################
    public enum FT_Cf {
        PROPERTIES("Properties");

        public final String name;
        public final byte[] bytes;

        private FT_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    public enum FT_Col {
        /**
         * Qualifier names; the FeatureType table gets only the Properties family from FT_Cf, none
         * from these.
         */
        PRIMITIVEVALUETYPE("PrimitiveValueType"), ISMULTIVALUE("isMultiValue"), ISHIERARCHICAL("isHierarchical"), DATATYPENAME(
                "DataTypeName"), DIMENSION("Dimension"), NUM("Num"), TYPE("Type");

        public final String name;
        public final byte[] bytes;

        private FT_Col(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ JobCounter_Column Families
    // #######################################
    public enum JC_Cf {
        /**
         * Both families go into the JobCounter table.
         */
        COUNTER("Counter"), ERROR("Error");

        public final String name;
        public final byte[] bytes;

        private JC_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Lock_Column Families
    // #######################################
    public enum Lock_Cf {
        LOCKFAMILY("LockFamily");

        public final String name;
        public final byte[] bytes;

        private Lock_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Namespace_Column Families
    // #######################################
    public enum NS_Cf {
        NS_VALUE("NameSpaceValue");

        public final String name;
        public final byte[] bytes;

        private NS_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ OldValue_Column families
    // #######################################
    public enum OL_Cf {
        /**
         * The only family of the OperationLog table.
         */
        OLDVALUEFAMILY("OldValueFamily");

        public final String name;
        public final byte[] bytes;

        private OL_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Privilege_column families
    // ###########################################
    public enum Privilege_Cf {
        PRIVILEGEINFO("PrivilegeInfo");

        public final String name;
        public final byte[] bytes;

        private Privilege_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ QueryLog_Column Families
    // #######################################
    public enum QL_Cf {
        FBCOUNTER("FBCounter"), FBLOG("FBLog");

        public final String name;
        public final byte[] bytes;

        private QL_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ Role_column families
    // ###############################################
    public enum Role_Cf {
        ROLEINFO("RoleInfo");

        public final String name;
        public final byte[] bytes;

        private Role_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ RolePriv_column families
    // ###############################################
    public enum RolePriv_Cf {
        ROLEPRIVINFO("RolePrivInfo");

        public final String name;
        public final byte[] bytes;

        private RolePriv_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ TransLog_Column families
    // #######################################
    public enum TL_Cf {
        /**
         * Both families go into the TransLog table.
         */
        TRANSIDFAMILY("TransIdFamily"), TRANSLOGFAMILY("TransLogFamily");

        public final String name;
        public final byte[] bytes;

        private TL_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ TaskQueue_Column Families
    // #######################################
    public enum TQ_Cf {
        MESSAGE("message");

        public final String name;
        public final byte[] bytes;

        private TQ_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ TaskGraph_Column families
    // #######################################
    public enum TT_Cf {
        /**
         * The tasktree_table descriptor takes its families from MessageUtils constants, not from
         * this enum.
         */
        TASK("Tasks");

        public final String name;
        public final byte[] bytes;

        private TT_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ All HBase Table Names
    // ################################################
    public enum UDMS_Table {
        /**
         * Each of these 24 constants gets a descriptor entry in table_map, so table_map.get never
         * returns null for a non-null constant.
         */
        CDS_TABLE("cds_table"),
        TQ_TABLE("taskqueue_table"),
        TT_TABLE("tasktree_table"),
        DT_TABLE("DataType"),
        NS_TABLE("NameSpace"),
        FT_TABLE("FeatureType"),
        ANALYSISDEF_TABLE("AnalysisDefinition"),
        ANALYZER_TABLE("Analyzer"),
        INDEXDEF_TABLE("IndexDefinition"),
        INDEXER_TABLE("Indexer"),
        SEARCHDEF_TABLE("SearchDefinition"),
        SEARCHER_TABLE("Searcher"),
        AUDITCONF_TABLE("AuditConf"),
        ROLE_TABLE("Role"),
        PRIVILEGE_TABLE("Privilege"),
        VIEW_TABLE("View"),
        ROLEPRIV_TABLE("RolePriv"),
        LOCK_TABLE("Lock"),
        OPERATIONLOG_TABLE("OperationLog"),
        TRANSLOG_TABLE("TransLog"),
        AUDIT_TABLE("Audit"),
        CDSTOSHARD_TABLE("CdsToShard"),
        JOBCOUNTER_TABLE("JobCounter"),
        QUERYFBLOG_TABLE("QueryFBLog");

        public final String name;
        public final byte[] bytes;

        private UDMS_Table(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    // ################################ View_Column families
    // ##################################################
    public enum View_Cf {
        VIEWNAME("ViewName"), CTSNAME("CtsName"), CONDITION("Condition");

        public final String name;
        public final byte[] bytes;

        private View_Cf(String tname) {
            name = tname;
            bytes = Bytes.toBytes(name);
        }
    }

    private Logger log = Logger.getLogger(getClass());

    /**
     * Starts from HBaseConfiguration.create(), which reads the HBase resources on the classpath;
     * the constructor then overrides the ZooKeeper quorum and client port. Every HBaseAdmin and
     * LocalHTable this class builds uses this configuration.
     */
    private Configuration hbase_conf = HBaseConfiguration.create();

    /**
     * Per-instance index from table enum to descriptor, filled by the constructor and read by
     * getTable, deleteTable and deleteAllTable.
     */
    private Map<UDMS_Table, HTableDescriptor> table_map;

    /**
     * Static, so every instance shares these fields; each constructor call runs setupDescriptors
     * and assigns new objects, while maps already filled by earlier instances keep the objects
     * they were given.
     */
    private static HTableDescriptor cdsTableDescriptor;
    private static HTableDescriptor tqTableDescriptor;
    private static HTableDescriptor ttTableDescriptor;
    private static HTableDescriptor dtTableDescriptor;
    private static HTableDescriptor nsTableDescriptor;
    private static HTableDescriptor ftTableDescriptor;
    private static HTableDescriptor adTableDescriptor;
    private static HTableDescriptor azTableDescriptor;
    private static HTableDescriptor idTableDescriptor;
    private static HTableDescriptor ixTableDescriptor;
    private static HTableDescriptor sdTableDescriptor;
    private static HTableDescriptor scTableDescriptor;
    private static HTableDescriptor acTableDescriptor;
    private static HTableDescriptor roleTableDescriptor;
    private static HTableDescriptor privilegeTableDescriptor;
    private static HTableDescriptor viewTableDescriptor;
    private static HTableDescriptor rolePrivTableDescriptor;
    private static HTableDescriptor lockTableDescriptor;
    private static HTableDescriptor olTableDescriptor;
    private static HTableDescriptor tlTableDescriptor;
    private static HTableDescriptor auditTableDescriptor;
    private static HTableDescriptor jcTableDescriptor;
    private static HTableDescriptor qlTableDescriptor;
    private static HTableDescriptor cdsToShardTableDescriptor;

    /**
     * Builds one descriptor per UDMS_Table constant and adds column families built from a name
     * alone, so HColumnDescriptor's default settings apply to each family.
     */
    private static void setupDescriptors() {
        // Table CDS
        cdsTableDescriptor = new HTableDescriptor(UDMS_Table.CDS_TABLE.bytes);
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.SYSTEM.name));
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.DELINK.name));
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.DATA.name));
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.WAL.name));
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.HISTORY.name));
        cdsTableDescriptor.addFamily(new HColumnDescriptor(CDS_Cf.LOCK.name));

        // Table TQ
        tqTableDescriptor = new HTableDescriptor(UDMS_Table.TQ_TABLE.bytes);
        tqTableDescriptor.addFamily(new HColumnDescriptor(TQ_Cf.MESSAGE.name));

        // Table TT
        ttTableDescriptor = new HTableDescriptor(UDMS_Table.TT_TABLE.bytes);
        // Family names come from MessageUtils constants, so tasktree_table's schema follows
        // whatever those constants hold.
        ttTableDescriptor.addFamily(new HColumnDescriptor(MessageUtils.TASK_FAMILY));
        ttTableDescriptor.addFamily(new HColumnDescriptor(MessageUtils.DEPENDENCY_FAMILY));
        ttTableDescriptor.addFamily(new HColumnDescriptor(MessageUtils.JOBINFO_FAMILY));
        ttTableDescriptor.addFamily(new HColumnDescriptor(MessageUtils.IDLIST_FAMILY));

        // Table DT
        dtTableDescriptor = new HTableDescriptor(UDMS_Table.DT_TABLE.name);
        dtTableDescriptor.addFamily(new HColumnDescriptor(DT_Cf.FEATURETYPE.name));
        dtTableDescriptor.addFamily(new HColumnDescriptor(DT_Cf.MIXIN.name));
        dtTableDescriptor.addFamily(new HColumnDescriptor(DT_Cf.PROPERTIES.name));

        // Table NS
        nsTableDescriptor = new HTableDescriptor(UDMS_Table.NS_TABLE.name);
        nsTableDescriptor.addFamily(new HColumnDescriptor(NS_Cf.NS_VALUE.name));

        // Table FT
        ftTableDescriptor = new HTableDescriptor(UDMS_Table.FT_TABLE.name);
        ftTableDescriptor.addFamily(new HColumnDescriptor(FT_Cf.PROPERTIES.name));

        // Table Analysis Definition
        adTableDescriptor = new HTableDescriptor(UDMS_Table.ANALYSISDEF_TABLE.name);
        // AnalysisDefinition and the five tables after it are built the same way, each with only
        // the MetaFile family.
        adTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table Analyzer
        azTableDescriptor = new HTableDescriptor(UDMS_Table.ANALYZER_TABLE.name);
        azTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table Index Definition
        idTableDescriptor = new HTableDescriptor(UDMS_Table.INDEXDEF_TABLE.name);
        idTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table Indexer
        ixTableDescriptor = new HTableDescriptor(UDMS_Table.INDEXER_TABLE.name);
        ixTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table Search Definition
        sdTableDescriptor = new HTableDescriptor(UDMS_Table.SEARCHDEF_TABLE.name);
        sdTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table Searcher
        scTableDescriptor = new HTableDescriptor(UDMS_Table.SEARCHER_TABLE.name);
        scTableDescriptor.addFamily(new HColumnDescriptor(MT_Cf.METAFILE.name));

        // Table AuditConf
        acTableDescriptor = new HTableDescriptor(UDMS_Table.AUDITCONF_TABLE.name);
        acTableDescriptor.addFamily(new HColumnDescriptor(AC_Cf.EXCEPTIONS.name));

        // Table Role
        roleTableDescriptor = new HTableDescriptor(UDMS_Table.ROLE_TABLE.name);
        roleTableDescriptor.addFamily(new HColumnDescriptor(Role_Cf.ROLEINFO.name));

        // Table Privilege
        privilegeTableDescriptor = new HTableDescriptor(UDMS_Table.PRIVILEGE_TABLE.name);
        privilegeTableDescriptor.addFamily(new HColumnDescriptor(Privilege_Cf.PRIVILEGEINFO.name));

        // Table View
        viewTableDescriptor = new HTableDescriptor(UDMS_Table.VIEW_TABLE.name);
        viewTableDescriptor.addFamily(new HColumnDescriptor(View_Cf.VIEWNAME.name));
        viewTableDescriptor.addFamily(new HColumnDescriptor(View_Cf.CTSNAME.name));
        viewTableDescriptor.addFamily(new HColumnDescriptor(View_Cf.CONDITION.name));

        // Table RolePriv
        rolePrivTableDescriptor = new HTableDescriptor(UDMS_Table.ROLEPRIV_TABLE.name);
        rolePrivTableDescriptor.addFamily(new HColumnDescriptor(RolePriv_Cf.ROLEPRIVINFO.name));

        // Table Lock
        lockTableDescriptor = new HTableDescriptor(UDMS_Table.LOCK_TABLE.name);
        lockTableDescriptor.addFamily(new HColumnDescriptor(Lock_Cf.LOCKFAMILY.name));

        // Table OperationLog
        olTableDescriptor = new HTableDescriptor(UDMS_Table.OPERATIONLOG_TABLE.name);
        olTableDescriptor.addFamily(new HColumnDescriptor(OL_Cf.OLDVALUEFAMILY.name));

        // Table TransLog
        tlTableDescriptor = new HTableDescriptor(UDMS_Table.TRANSLOG_TABLE.name);
        tlTableDescriptor.addFamily(new HColumnDescriptor(TL_Cf.TRANSIDFAMILY.name));
        tlTableDescriptor.addFamily(new HColumnDescriptor(TL_Cf.TRANSLOGFAMILY.name));

        // Table Audit
        auditTableDescriptor = new HTableDescriptor(UDMS_Table.AUDIT_TABLE.name);
        auditTableDescriptor.addFamily(new HColumnDescriptor(Audit_Cf.AUDITLOG.name));

        // Table JobCounter
        jcTableDescriptor = new HTableDescriptor(UDMS_Table.JOBCOUNTER_TABLE.name);
        jcTableDescriptor.addFamily(new HColumnDescriptor(JC_Cf.COUNTER.name));
        jcTableDescriptor.addFamily(new HColumnDescriptor(JC_Cf.ERROR.name));

        // Table QueryLog
        qlTableDescriptor = new HTableDescriptor(UDMS_Table.QUERYFBLOG_TABLE.name);
        qlTableDescriptor.addFamily(new HColumnDescriptor(QL_Cf.FBCOUNTER.name));
        qlTableDescriptor.addFamily(new HColumnDescriptor(QL_Cf.FBLOG.name));

        // Table CDSToShard
        cdsToShardTableDescriptor = new HTableDescriptor(UDMS_Table.CDSTOSHARD_TABLE.name);
        cdsToShardTableDescriptor.addFamily(new HColumnDescriptor(CdsToShard_Cf.SHARD.name));
    }

    /**
     * Declares the HBase connection exceptions, but the body only sets configuration and builds
     * in-memory descriptors; no cluster call happens until a getTable or delete method runs.
     */
    public HBaseTableFactory(String zk_quorum, String zk_port) throws MasterNotRunningException,
            ZooKeeperConnectionException {
        // The quorum value is the host list for ZooKeeper and the port is set as a string, for
        // example "2181".
        hbase_conf.set("hbase.zookeeper.quorum", zk_quorum);
        hbase_conf.set("hbase.zookeeper.property.clientPort", zk_port);
        // Must run before the map is filled, because the puts below read the static fields that
        // setupDescriptors assigns.
        setupDescriptors();

        table_map = new HashMap<>();
        table_map.put(UDMS_Table.CDS_TABLE, cdsTableDescriptor);
        table_map.put(UDMS_Table.TQ_TABLE, tqTableDescriptor);
        table_map.put(UDMS_Table.TT_TABLE, ttTableDescriptor);
        table_map.put(UDMS_Table.DT_TABLE, dtTableDescriptor);
        table_map.put(UDMS_Table.NS_TABLE, nsTableDescriptor);
        table_map.put(UDMS_Table.FT_TABLE, ftTableDescriptor);
        table_map.put(UDMS_Table.ANALYSISDEF_TABLE, adTableDescriptor);
        table_map.put(UDMS_Table.ANALYZER_TABLE, azTableDescriptor);
        table_map.put(UDMS_Table.INDEXDEF_TABLE, idTableDescriptor);
        table_map.put(UDMS_Table.INDEXER_TABLE, ixTableDescriptor);
        table_map.put(UDMS_Table.SEARCHDEF_TABLE, sdTableDescriptor);
        table_map.put(UDMS_Table.SEARCHER_TABLE, scTableDescriptor);
        table_map.put(UDMS_Table.AUDITCONF_TABLE, acTableDescriptor);
        table_map.put(UDMS_Table.ROLE_TABLE, roleTableDescriptor);
        table_map.put(UDMS_Table.PRIVILEGE_TABLE, privilegeTableDescriptor);
        table_map.put(UDMS_Table.VIEW_TABLE, viewTableDescriptor);
        table_map.put(UDMS_Table.ROLEPRIV_TABLE, rolePrivTableDescriptor);
        table_map.put(UDMS_Table.LOCK_TABLE, lockTableDescriptor);
        table_map.put(UDMS_Table.OPERATIONLOG_TABLE, olTableDescriptor);
        table_map.put(UDMS_Table.TRANSLOG_TABLE, tlTableDescriptor);
        table_map.put(UDMS_Table.AUDIT_TABLE, auditTableDescriptor);
        table_map.put(UDMS_Table.JOBCOUNTER_TABLE, jcTableDescriptor);
        table_map.put(UDMS_Table.QUERYFBLOG_TABLE, qlTableDescriptor);
        table_map.put(UDMS_Table.CDSTOSHARD_TABLE, cdsToShardTableDescriptor);
    }

    /**
     * Shorthand that creates the table if it is missing.
     */
    public HTableInterface getTable(UDMS_Table table) throws IOException {
        return getTable(table, true);
    }

    public HTableInterface getTable(UDMS_Table table, boolean create) throws IOException {
        // A null table makes this lookup return null, and getTable then throws
        // NullPointerException when it asks that descriptor for its name.
        HTableDescriptor tableDescriptor = table_map.get(table);
        return getTable(tableDescriptor, create);
    }

    /**
     * Takes any descriptor, not only the ones in table_map, and creates the table if it is
     * missing.
     */
    public HTableInterface getTable(HTableDescriptor tableDescriptor) throws IOException {
        return getTable(tableDescriptor, true);
    }

    /**
     * Core of every getTable overload: asks the master whether the table exists and either wraps
     * it or, when create is true, creates it first, returning a LocalHTable in both cases.
     */
    public HTableInterface getTable(HTableDescriptor tableDescriptor, boolean create) throws IOException {
        HBaseAdmin hbase_admin = new HBaseAdmin(hbase_conf);
        try {
            try {
                // getTableDescriptor throws TableNotFoundException when no table has this name,
                // which is how absence is detected here.
                HTableDescriptor descriptor = hbase_admin.getTableDescriptor(tableDescriptor.getName());
                // Uses the name from the descriptor the server returned; an existing table is
                // opened as it is, even if its families differ from the template, and is never
                // altered to match.
                return new LocalHTable(hbase_conf, descriptor.getNameAsString());
            } catch (TableNotFoundException e) {
                // With create false a missing table is reported to the caller by rethrowing the
                // lookup exception.
                if (!create) {
                    throw e;
                }
            }

            // Table not found in hbase
            HTableDescriptor descriptor = new HTableDescriptor(tableDescriptor);
            // Exceptions from createTable, for example when the table already exists, propagate
            // after the finally block closes the admin.
            hbase_admin.createTable(descriptor);
            return new LocalHTable(hbase_conf, descriptor.getNameAsString());
        } finally {
            // Runs on every path (the early return, the rethrow and the creation path), so each
            // call opens and closes exactly one admin.
            hbase_admin.close();
        }
    }

    /**
     * Does nothing when the table is absent; otherwise the table is disabled first because HBase
     * only deletes disabled tables.
     */
    public void deleteTable(HTableDescriptor tableDescriptor) throws IOException {
        HBaseAdmin hbase_admin = new HBaseAdmin(hbase_conf);
        try {
            if (hbase_admin.tableExists(tableDescriptor.getNameAsString())) {
                hbase_admin.disableTable(tableDescriptor.getNameAsString());
                hbase_admin.deleteTable(tableDescriptor.getNameAsString());
            }
        } finally {
            hbase_admin.close();
        }
    }

    /**
     * Resolves the enum through table_map; a null table gives a null descriptor and a
     * NullPointerException inside deleteTable.
     */
    public void deleteTable(UDMS_Table table) throws IOException {
        deleteTable(table_map.get(table));
    }

    /**
     * Walks all 24 map entries in HashMap order, which is not the enum order; the first
     * IOException stops the loop, so later tables stay in place.
     */
    public void deleteAllTable() throws IOException {
        for (Map.Entry<UDMS_Table, HTableDescriptor> entry : table_map.entrySet()) {
            deleteTable(entry.getValue());
        }
    }

    /**
     * Builds a factory against a fixed ZooKeeper host on port 2181 and drops every table in
     * table_map, printing any IOException.
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException {
        String zkIp = "172.20.1.1";
        String zkPort = "2181";
        HBaseTableFactory hbaseTableFactory = new HBaseTableFactory(zkIp, zkPort);
        try {
            hbaseTableFactory.deleteAllTable();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
