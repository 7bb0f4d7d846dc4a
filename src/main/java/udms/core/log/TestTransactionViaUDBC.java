/*
 * Runs JUnit tests of transaction visibility, conflict and recovery through two independent client
 * connections on the namespace w and the cts test. init creates the schema with the first client
 * and opens the second. prepareData loads four rows. Each test then drives begin, update, select
 * and commit statements on both clients in a fixed interleaving and counts the result rows. end
 * deletes everything and closes both clients. The row counts show which rows one client's
 * uncommitted work hides from the other.
 */
package udms.core.log;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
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

public class TestTransactionViaUDBC {

    static Logger logger = Logger.getLogger(TestTransactionViaUDBC.class.getName());
    /**
     * Static, so all tests share these; init replaces both clients and statements before every
     * test and end closes them after it.
     */
    private static UDMSClient client1 = null;
    private static Statement statement1 = null;
    private static UDMSClient client2 = null;
    private static Statement statement2 = null;

    @Before
    public void init() throws BlobException,Exception{
        // client1 owns the schema: it creates the namespace, feature types and cts here and
        // deletes them again in end.
        client1 = new UDMSClient("admin", "123");
        statement1 = client1.createStatement();
        // Each create sits in its own try block, so a failing create only prints its trace and the
        // rest of setup still runs.
        try {
            statement1.executeUpdate("create namespace w");
        }catch (Exception e){
            e.printStackTrace();
        }

        // use w is outside any try block, so if the namespace cannot be selected init throws and
        // the test does not run.
        statement1.executeUpdate("use w");
        try {
            statement1.executeUpdate("create featuretype string string");
            statement1.executeUpdate("create featuretype integer integer");
            statement1.executeUpdate("create featuretype double double");
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            statement1.executeUpdate("create cts test feature (name string,age integer,bal double)");
        }catch (Exception e){
            e.printStackTrace();
        }

        // A second connection with the same credentials plays the competing transaction; it issues
        // its own use w before it touches test.
        client2 = new UDMSClient("admin", "123");
        statement2 = client2.createStatement();
        statement2.executeUpdate("use w");
    }

    @After
    public void end() throws BlobException,IOException,Exception{
        // Rows are deleted before the cts, the cts before the feature types it uses, and the
        // namespace last, the reverse of creation.
        statement1.executeUpdate("delete from test");
        statement1.executeUpdate("delete cts test");
        statement1.executeUpdate("delete featuretype string");
        statement1.executeUpdate("delete featuretype integer");
        statement1.executeUpdate("delete featuretype double");
        statement1.executeUpdate("delete namespace w");
        client1.close();
        client2.close();
    }

    /**
     * Loads four rows aaa, bbb, ccc and ddd with ages 18 to 21 and bal 1000 each; failures are
     * only printed, so a missing row shows up later as a wrong count.
     */
    public static void prepareData() {
        try {
            statement1.executeUpdate("insert into test (name,age,bal) values ('aaa', 18, 1000)");
            statement1.executeUpdate("insert into test (name,age,bal) values ('bbb', 19, 1000)");
            statement1.executeUpdate("insert into test (name,age,bal) values ('ccc', 20, 1000)");
            statement1.executeUpdate("insert into test (name,age,bal) values ('ddd', 21, 1000)");
        } catch (BlobException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testIsolationLeveleForUpdateVisibility(){
        // 测试事务更新可见性：
        // client1 查询到所有数据
        // client2 查询到所有数据
        // client1 开始事务
        // client2 开始事务
        // client1 更新数据1，更新数据3
        // client1 能查询到所有数据，client2 查询不到被更新的数据
        // client1 提交事务
        // 任意client能查询到所有数据
        prepareData();
        int cnt1 = 0;
        int cnt2 = 0;
        boolean completed = false;
        // JUnit assertion failures are Errors, not Exceptions, so they pass through the catch
        // blocks below; a statement exception is printed instead and leaves completed false for
        // the final assert.
        try {
            ResultSet result1 = statement1.executeQuery("select from test");
            ResultSet result2 = statement2.executeQuery("select from test");

            cnt1 = 0;
            while(result1.next()){
                cnt1++;
            }
            cnt2 = 0;
            while(result2.next()){
                cnt2++;
            }
            // Before any transaction both clients see all four rows.
            Assert.assertEquals(cnt1,4);
            Assert.assertEquals(cnt2, 4);
            // Both transactions begin before client1 writes, so client2's transaction overlaps
            // client1's uncommitted updates.
            statement1.executeUpdate("begin transaction");
            statement2.executeUpdate("begin transaction");
            statement1.executeUpdate("update set bal = 1500 from test where name = 'aaa'");
            statement1.executeUpdate("update set bal = 1500 from test where name = 'ccc'");
            result1 = statement1.executeQuery("select from test");
            result2 = statement2.executeQuery("select from test");

            cnt1 = 0;
            while(result1.next()){
                cnt1++;
            }
            cnt2 = 0;
            while(result2.next()){
                cnt2++;
            }
            // client1 sees its own two updates plus the two untouched rows, 4; client2 sees only
            // the rows client1 has not updated, 4 - 2 = 2.
            Assert.assertEquals(cnt1,4);
            Assert.assertEquals(cnt2, 2);

            // Once client1 commits, its updates are visible to client2 as well, so both counts
            // return to 4.
            statement1.executeUpdate("commit");
            statement2.executeUpdate("commit");

            result1 = statement1.executeQuery("select from test");
            result2 = statement2.executeQuery("select from test");

            cnt1 = 0;
            while(result1.next()){
                cnt1++;
            }
            cnt2 = 0;
            while(result2.next()){
                cnt2++;
            }
            Assert.assertEquals(cnt1,4);
            Assert.assertEquals(cnt2, 4);
            completed = true;


        } catch (NameSpaceNotFoundException e) {
            e.printStackTrace();
        } catch (CTSNotFoundException e) {
            e.printStackTrace();
        } catch (FeatureNameNotFoundException e) {
            e.printStackTrace();
        } catch (BlobException e) {
            e.printStackTrace();
        } catch (IllegalFeatureValueException e) {
            e.printStackTrace();
        } catch (InvalidCDSException e) {
            e.printStackTrace();
        } catch (FeatureTypeNotFoundException e) {
            e.printStackTrace();
        } catch (TypeException e) {
            e.printStackTrace();
        } catch (CDSException e) {
            e.printStackTrace();
        } catch (CDSLockedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fails the test when any statement in the try block threw.
        Assert.assertTrue("update visibility steps did not complete", completed);
    }

    @Test
    public void testIsolationLeveleForReadVisibility() throws BlobException,IOException,Exception{
        // 测试事务读可见性：
        // client1 开始事务
        // client2 开始事务
        // client1 更新数据1
        // client1 和 client2 条件查询(age >= 20)都查询到2条数据
        // client1 提交事务
        // client2 提交事务

        prepareData();
        int cnt1 = 0;
        int cnt2 = 0;

        statement1.executeUpdate("begin transaction");
        statement2.executeUpdate("begin transaction");
        // aaa has age 18, so the row client1 updates lies outside the age >= 20 filter used below.
        statement1.executeUpdate("update set bal = 1500 from test where name = 'aaa'");
        ResultSet result1 = statement1.executeQuery("select from test where age >= 20");
        ResultSet result2 = statement2.executeQuery("select from test where age >= 20");

        cnt1 = 0;
        while(result1.next()){
            cnt1++;
        }
        cnt2 = 0;
        while(result2.next()){
            cnt2++;
        }
        // Only ccc (20) and ddd (21) match, and neither is touched, so both clients count 2
        // despite client1's open transaction.
        Assert.assertEquals(cnt1,2);
        Assert.assertEquals(cnt2, 2);

        statement1.executeUpdate("commit");
        statement2.executeUpdate("commit");
    }

    @Test
    public void testTransactionConflict(){
        // 测试事务冲突：
        // client1 开始事务
        // client1 更新数据3
        // client2 开始事务
        // client2 删除数据1和2
        // client2 更新数据3，检测到冲突，产生异常
        // client2 事务回滚
        // client1 查询到prepareData中的数据
        // client1 提交事务
        prepareData();
        int cnt1 = 0;
        int cnt2 = 0;
        int a = -1;
        try {
            statement1.executeUpdate("begin transaction");
            // client1 holds ccc under an open transaction before client2 begins.
            statement1.executeUpdate("update set age = 24 from test where name = 'ccc'");
            statement2.executeUpdate("begin transaction");
            statement2.executeUpdate("delete from test where name = 'aaa'");
            statement2.executeUpdate("delete from test where name = 'bbb'");
            ResultSet result2 = statement2.executeQuery("select from test");
            cnt2 = 0;
            while(result2.next()){
                cnt2++;
            }
            // client2 has deleted aaa and bbb itself, and ccc is held by client1's uncommitted
            // update, which leaves only ddd: 1.
            Assert.assertEquals(cnt2, 1);

        } catch (Exception e) {
            logger.debug(e.getMessage());
            // Any exception in these steps fails the test at once.
            Assert.fail("Statement failed: " + e);
        }
        // client2 now writes the row client1 still holds; the steps above expect this to throw,
        // and the catch then rolls back client2's transaction so its deletes of aaa and bbb are
        // undone.
        try {
            a = statement2.executeUpdate("update set bal = 1500 from test where name = 'ccc'");
        }catch (Exception e){
            logger.debug(e.getMessage());
            // A failing rollback is only logged, so the check on client1 below still runs.
            try{
                statement2.executeUpdate("rollback");
            }catch(Exception e1){
                logger.debug(e1.getMessage());
            }
        }
        try {
            ResultSet result1 = statement1.executeQuery("select from test");
            cnt1 = 0;
            while(result1.next()){
                cnt1++;
            }
            // client2's deletes were rolled back and client1 sees its own update of ccc, so all
            // four rows remain.
            Assert.assertEquals(cnt1,4);
            statement1.executeUpdate("commit");
        } catch (Exception e) {
            logger.debug(e.getMessage());
        }

    }

    @Test
    public void testClientCrash() throws BlobException,IOException,Exception{
        // 测试client crash：
        // client1 开始事务
        // client1 更新数据1
        // client2 开始事务
        // client2 更新数据2
        // client2 查询只有更新了的数据2
        // client2 close
        // client1 更新数据4
        // client1 查询到3条数据
        // client1 提交事务
        // crash60s后执行异常恢复
        // client1 查询到4条数据(1,2,3,4)
        prepareData();
        int cnt1 = 0;
        int cnt2 = 0;

        statement1.executeUpdate("begin transaction");
        statement1.executeUpdate("update set bal = 1500 from test where name = 'aaa'");
        statement2.executeUpdate("begin transaction");
        statement2.executeUpdate("update set bal = 500 from test where name = 'bbb'");
        // client2 sees its own uncommitted update of bbb, so exactly one row has bal 500.
        ResultSet result2 = statement2.executeQuery("select from test where bal = 500");
        cnt2 = 0;
        while(result2.next()) {
            cnt2++;
        }
        Assert.assertEquals(cnt2, 1);
        // client2 is closed without commit or rollback, which leaves its transaction on bbb open.
        client2.close();
        statement1.executeUpdate("update set bal = 1500 from test where name = 'ddd'");
        ResultSet result1 = statement1.executeQuery("select from test");
        cnt1 = 0;
        while(result1.next()){
            cnt1++;
        }
        // bbb is still held by client2's abandoned transaction and is hidden from client1, so
        // client1 counts 4 - 1 = 3.
        Assert.assertEquals(cnt1, 3);
        statement1.executeUpdate("commit");

        // Waits 70 seconds, past the 60-second delay after which the steps above expect the
        // abandoned transaction to be recovered; LockManager's default lock timeout is also 60 000
        // ms.
        Thread.sleep(70000);
        result1 = statement1.executeQuery("select from test");
        cnt1 = 0;
        while(result1.next()){
            cnt1++;
        }
        // After recovery bbb is visible again, so all four rows count.
        Assert.assertEquals(cnt1, 4);
    }
}
