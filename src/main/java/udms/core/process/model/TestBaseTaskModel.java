/*
 * Integration test for BaseTaskModel against live ZooKeeper and HBase services. A Manager and a
 * Master each wrap their own BaseTaskModel built over one shared ZooKeeper client and metadata
 * manager, so a definition that one side adds, updates or deletes is read back through the other.
 * Each side registers listeners for the Analysis, Index and Illegal definition types before
 * starting its model, and the Master's listener completes deletions that the Manager requested.
 * Tests pause between calls so the other model can catch up. They share two fixed definitions, so
 * a test expecting DefinitionNotFoundException passes only if every other test removed what it
 * added.
 */
package udms.core.process.model;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.meta.MetaManager;
import udms.core.meta.MetaManagerImpl;
import udms.core.process.model.api.Definition;
import udms.core.process.model.api.DefinitionBatchBuildState;
import udms.core.process.model.api.DefinitionGeneralState;
import udms.core.process.model.api.DefinitionState;
import udms.core.process.model.api.DefinitionUpdateState;
import udms.core.process.model.api.TaskDefinitionType;
import udms.core.process.model.api.TaskModelEvent;
import udms.core.process.model.api.TaskModelEventType;
import udms.core.process.model.api.TaskModelException;
import udms.core.process.model.api.TaskModelListener;
import udms.core.process.model.exception.DefinitionDeleteFailException;
import udms.core.process.model.exception.DefinitionException;
import udms.core.process.model.exception.DefinitionExistsException;
import udms.core.process.model.exception.DefinitionNotFoundException;
import udms.core.process.model.impl.AnalysisDefinition;
import udms.core.process.model.impl.BaseTaskModel;
import udms.core.process.model.impl.IndexDefinition;
import udms.core.process.model.impl.TaskDefinition;
import udms.core.utils.HBaseTableFactory;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestBaseTaskModel
{
    private static Logger _log = Logger.getLogger(TestBaseTaskModel.class);

    /**
     * These three are static, are created once in init before any test runs, and are shared by
     * both wrappers.
     */
    private static ZooKeeperImpl zk = null;
    private static HBaseTableFactory hbase = null;
    private static MetaManagerImpl mm = null;

    /**
     * In the tests the Manager does all writes, while the Master is used to read definitions back
     * and, through its listener, to carry out requested deletions.
     */
    private static Manager _manager = null;
    private static Master _master = null;

    /**
     * Static, so every test reuses the same analysis and index definitions and their IDs. A test
     * that leaves one behind makes a later add raise DefinitionExistsException and makes the
     * not-found tests fail.
     */
    private static AnalysisDefinition _adef = TestDefinitionConverter
            .newAnalysisDefinition();

    private static IndexDefinition _idef = TestDefinitionConverter
            .newIndexDefinition();

    /**
     * Wrapper that forwards each call to its own BaseTaskModel. Its listeners only log events, so
     * the Manager side never acts on what it hears.
     */
    public static class Manager implements Runnable
    {

        Thread thread = null;

        private BaseTaskModel _model = null;

        /**
         * Leaves _model null. This constructor only builds the Runnable handed to the thread in
         * start, and that instance's run method never touches a model.
         */
        public Manager()
        {

        }

        /**
         * Builds the model from the shared ZooKeeper client and metadata manager. The model does
         * nothing until start registers the listeners and starts it.
         */
        public Manager(ZooKeeperItf zk, MetaManager mm)
        {
            _model = new BaseTaskModel(zk, mm);
        }

        public void start()
        {

            // The thread runs a separate Manager made by the no-argument constructor, not this
            // instance. That instance's run method only logs one line and returns.
            thread = new Thread(new Manager(), "manager");

            // run thread
            thread.start();

            // register listener
            _model.registerListener(new ManagerListener(),
                    TaskDefinitionType.Analysis);

            _model.registerListener(new ManagerListener(),
                    TaskDefinitionType.Index);

            _model.registerListener(new ManagerListener(),
                    TaskDefinitionType.Illegal);

            // start model
            _model.start();
        }

        /**
         * The tests never call stop; release only waits and leaves both models running.
         */
        @SuppressWarnings("unused")
        public void stop() throws InterruptedException
        {
            _model.stop();
        }

        public Definition getDefinition(String definitionId)
                throws DefinitionNotFoundException, DefinitionException
        {

            return _model.getDefinition(definitionId);
        }

        public void addDefinition(Definition d)
                throws DefinitionExistsException, TaskModelException
        {
            // Every added definition starts with a freshly constructed DefinitionState. Adding an
            // ID that is already present raises DefinitionExistsException, which the add tests
            // rely on.
            _model.addDefinition(d, new DefinitionState());
        }

        /**
         * delete definition id ,first set definition state to
         * DELETE_REQUESTED,on parent will delete these definition
         * 
         * @param id
         * @throws DefinitionNotFoundException
         * @throws DefinitionDeleteFailException
         */
        public void deleteDefinition(String id)
                throws DefinitionNotFoundException, DefinitionDeleteFailException
        {

            // Marks the definition DELETE_REQUESTED rather than removing it. An unknown ID raises
            // DefinitionNotFoundException, which test_deleteDefinition_2 and
            // test_deleteDefinition_3 expect.
            _model.deleteDefinition(id, DefinitionGeneralState.DELETE_REQUESTED);
        }

        /**
         * Sets all three parts of the definition state in one call. The overloads below each
         * change only one part.
         */
        public void updateDefinition(String definitionId,
                DefinitionGeneralState definitionGeneralState,
                DefinitionBatchBuildState definitionBatchBuildState,
                DefinitionUpdateState definitionUpdateState)
                throws DefinitionNotFoundException
        {

            _model.updateDefinition(definitionId, definitionGeneralState,
                    definitionBatchBuildState, definitionUpdateState);
        }

        public void updateDefinition(String definitionId,
                DefinitionGeneralState ds) throws DefinitionNotFoundException
        {
            _model.updateDefinition(definitionId, ds);
        }

        public void updateDefinition(String definitionId,
                DefinitionBatchBuildState dbbs)
                throws DefinitionNotFoundException
        {
            _model.updateDefinition(definitionId, dbbs);
        }

        public void updateDefinition(String definitionId,
                DefinitionUpdateState dus) throws DefinitionNotFoundException
        {
            _model.updateDefinition(definitionId, dus);
        }

        /**
         * Unlike getDefinition, this returns the TaskDefinition together with its DefinitionState.
         * The update test reads the individual state parts from it.
         */
        public TaskDefinition getTaskDefinition(String id)
                throws DefinitionNotFoundException
        {

            return _model.getTaskDefinition(id);
        }

        @Override
        public void run()
        {
            // manager do some thing

            _log.info("Run: Manager is running...");
        }

        /**
         * manager is only responsible for notify the master to do some thing
         * 
         */
        public class ManagerListener implements TaskModelListener
        {
            @Override
            public void process(TaskModelEvent event)
            {
                // Logs only the event name and type. The event is not acted on.
                _log.info(
                        new StringBuilder(
                                "Process: Task Manager is processing : ") //
                                .append(event.getName()) //
                                .append(" Event type: ") //
                                .append(event.getType()) //
                                .toString());
            }

        }
    }

    /**
     * Wrapper that forwards calls to its own BaseTaskModel, like Manager. Its listener also
     * performs the internal delete of definitions that were marked DELETE_REQUESTED.
     */
    public static class Master implements Runnable
    {
        Thread thread = null;

        private BaseTaskModel _model = null;

        public Master()
        {
        }

        public Master(ZooKeeperItf zk, MetaManager mm)
        {
            _model = new BaseTaskModel(zk, mm);
        }

        public void start()
        {
            // As in Manager, this thread runs a fresh Master with a null model, here named
            // "manager", and its run method only logs.
            thread = new Thread(new Master(), "manager");

            // start thread
            thread.start();

            // register listener
            _model.registerListener(new MasterListener(),
                    TaskDefinitionType.Analysis);

            _model.registerListener(new MasterListener(),
                    TaskDefinitionType.Index);

            _model.registerListener(new MasterListener(),
                    TaskDefinitionType.Illegal);

            // start model
            _model.start();
        }

        @SuppressWarnings("unused")
        public void stop() throws InterruptedException
        {
            _model.stop();
        }

        @Override
        public void run()
        {
            // implements the master function

            _log.info("Run: Master is running...");

        }

        /**
         * manager is processing manager event,master is running in background.
         * for events other than DELETE, check whether the definition is
         * DELETE_REQUESTED, then delete internal definition
         * 
         */
        public class MasterListener implements TaskModelListener
        {

            @Override
            public void process(TaskModelEvent event)
            {

                // The event name is used as the definition ID for the lookup below.
                String definitionId = event.getName();
                _log.info(
                        new StringBuilder(
                                "Process: Task Master is processing: ") //
                                .append(definitionId) //
                                .append(" Event type: ") //
                                .append(event.getType()) //
                                .toString());

                // skip delete events
                if (event.getType() != TaskModelEventType.DELETE)
                {
                    // get task definition
                    try
                    {
                        // Reads through the master's own model, so the state seen here is whatever
                        // the manager's model last wrote for this ID.
                        TaskDefinition taskDefinition = _model
                                .getTaskDefinition(definitionId);

                        if (taskDefinition.getDefinitionState()
                                .getDefinitionGeneralState() == DefinitionGeneralState.DELETE_REQUESTED)
                        {
                            _log.info(new StringBuilder(
                                    "Task Master is trying to delete definition id : ") //
                                    .append(definitionId) //
                                    .toString());

                            // delete internal definition
                            _model.deleteInternalDefinition(definitionId);

                            // log delete success info
                            _log.info(new StringBuilder("Delete ") //
                                    .append(definitionId) //
                                    .append(" success !!!") //
                                    .toString());

                        }
                    }
                    catch (DefinitionNotFoundException e)
                    {
                        _log.info(new StringBuilder("definition : ") //
                                .append(definitionId) //
                                .append(" is not found!") //
                                .toString());
                    }
                    catch (DefinitionDeleteFailException e)
                    {
                        // delete failed
                        _log.info(new StringBuilder(
                                "Task master deletes definition : ") //
                                .append(definitionId) //
                                .append(" failed!!!") //
                                .toString());
                    }

                }
            }

        }

        public Definition getDefinition(String definitionId)
                throws DefinitionNotFoundException, DefinitionException
        {

            return _model.getDefinition(definitionId);
        }

        public void addDefinition(Definition d)
                throws DefinitionExistsException, TaskModelException
        {

            _model.addDefinition(d, new DefinitionState());
        }

        /**
         * delete definition id ,first set definition state to
         * DELETE_REQUESTED,on parent will delete these definition
         * 
         * @param id
         * @throws DefinitionNotFoundException
         * @throws DefinitionDeleteFailException
         */
        public void deleteDefinition(String id)
                throws DefinitionNotFoundException, DefinitionDeleteFailException
        {

            _model.deleteDefinition(id, DefinitionGeneralState.DELETE_REQUESTED);
        }

        public void updateDefinition(String definitionId,
                DefinitionGeneralState definitionGeneralState,
                DefinitionBatchBuildState definitionBatchBuildState,
                DefinitionUpdateState definitionUpdateState)
                throws DefinitionNotFoundException
        {

            _model.updateDefinition(definitionId, definitionGeneralState,
                    definitionBatchBuildState, definitionUpdateState);
        }

        public void updateDefinition(String definitionId,
                DefinitionGeneralState ds) throws DefinitionNotFoundException
        {

            _model.updateDefinition(definitionId, ds);
        }

        public void updateDefinition(String definitionId,
                DefinitionBatchBuildState dbbs)
                throws DefinitionNotFoundException
        {

            _model.updateDefinition(definitionId, dbbs);
        }

        public void updateDefinition(String definitionId,
                DefinitionUpdateState dus) throws DefinitionNotFoundException
        {
            _model.updateDefinition(definitionId, dus);
        }

        public TaskDefinition getTaskDefinition(String id)
                throws DefinitionNotFoundException
        {
            return _model.getTaskDefinition(id);
        }
    }

    @BeforeClass
    public static void init() throws IOException
    {
        // The ZooKeeper client and the HBase factory both point at the same fixed host on port
        // 2181. Every test needs these services to be reachable.
        zk = new ZooKeeperImpl("172.20.1.1:2181", 10000);

        hbase = new HBaseTableFactory("172.20.1.1", "2181");

        mm = new MetaManagerImpl(hbase);

        // init an new manager
        _manager = new Manager(zk, mm);

        // init an new master
        _master = new Master(zk, mm);

        // start manager
        _manager.start();

        // start master
        _master.start();

    }

    @Test
    public void test_addDefinition_1() throws InterruptedException,
            DefinitionNotFoundException, DefinitionDeleteFailException
    {
        try
        {
            // Each test begins with a pause so the models can settle after setup or after the
            // previous test's deletion.
            Thread.sleep(500);

            // add new definition
            _manager.addDefinition(_adef);

            Thread.sleep(100);

            // add the definition id again to cause the definition exist
            // exception be raised
            _manager.addDefinition(_adef);

            Thread.sleep(100);
            // This is reached only if the second add wrongly succeeded. The definition is deleted
            // before the test fails.
            _manager.deleteDefinition(_adef.getDefinitionID());
            Assert.fail("DefinitionExistsException was not raised");
        }
        catch (DefinitionExistsException e)
        {
            Thread.sleep(100);
            // Cleanup happens on both paths, so later tests expecting
            // DefinitionNotFoundException start without this ID.
            _manager.deleteDefinition(_adef.getDefinitionID());

        }
        catch (TaskModelException e1)
        {
            // Any other task model failure fails the test. In that case nothing is deleted here.
            Assert.fail("Task model failed to add the definition: " + e1.getMessage());
        }

    }

    @Test
    public void test_addDefinition_2() throws TaskModelException,
            InterruptedException, DefinitionException
    {
        Thread.sleep(500);

        // add a new analysis definition into task model
        AnalysisDefinition adef = TestDefinitionConverter
                .newAnalysisDefinition();

        _manager.addDefinition(adef);

        Thread.sleep(500);

        // get from the master
        AnalysisDefinition adef1 = (AnalysisDefinition) _master
                .getDefinition(adef.getDefinitionID());

        Thread.sleep(500);
        Assert.assertEquals(adef, adef1);

        // The deletion uses _adef's ID rather than adef's, so the definition added above is
        // removed only if newAnalysisDefinition yields the same ID each time.
        _manager.deleteDefinition(_adef.getDefinitionID());

        Thread.sleep(100);
    }

    @Test
    public void test_addDefinition_3() throws InterruptedException,
            DefinitionNotFoundException, DefinitionDeleteFailException
    {
        try
        {
            Thread.sleep(500);

            // Same pattern as test_addDefinition_1, but with the shared index definition.
            _manager.addDefinition(_idef);

            Thread.sleep(100);

            // A second add of the same ID should raise DefinitionExistsException. Cleanup happens
            // in the catch below, or here before the test fails.
            _manager.addDefinition(_idef);

            Thread.sleep(100);
            _manager.deleteDefinition(_idef.getDefinitionID());
            Assert.fail("DefinitionExistsException was not raised");
        }
        catch (DefinitionExistsException e)
        {
            Thread.sleep(100);

            _manager.deleteDefinition(_idef.getDefinitionID());
        }
        catch (TaskModelException e1)
        {
            Assert.fail("Task model failed to add the definition: " + e1.getMessage());
        }

    }

    @Test
    public void test_addDefinition_4() throws TaskModelException,
            InterruptedException, DefinitionException
    {
        Thread.sleep(500);

        _manager.addDefinition(_idef);

        Thread.sleep(250);

        IndexDefinition idef = (IndexDefinition) _master
                .getDefinition(_idef.getDefinitionID());

        // Index definitions are compared through their toString output rather than equals.
        Assert.assertEquals(idef.toString(), _idef.toString());

        Thread.sleep(500);

        _manager.deleteDefinition(_idef.getDefinitionID());
    }

    @Test
    public void test_deleteDefinition_1() throws DefinitionException,
            TaskModelException, InterruptedException
    {
        Thread.sleep(500);

        _manager.addDefinition(_adef);

        Thread.sleep(100);

        // This only requests deletion. The master's listener removes the definition once it sees
        // an event with DELETE_REQUESTED state.
        _manager.deleteDefinition(_adef.getDefinitionID());

    }

    @Test(expected = DefinitionNotFoundException.class)
    public void test_deleteDefinition_2() throws DefinitionExistsException,
            TaskModelException, InterruptedException,
            DefinitionNotFoundException, DefinitionDeleteFailException
    {
        Thread.sleep(500);

        // Passes only if no earlier test left _adef in the model and the master has finished any
        // pending internal delete.
        _manager.deleteDefinition(_adef.getDefinitionID());
    }

    @Test(expected = DefinitionNotFoundException.class)
    public void test_deleteDefinition_3()
            throws DefinitionNotFoundException, DefinitionDeleteFailException,
            InterruptedException
    {
        Thread.sleep(500);

        // Same precondition as test_deleteDefinition_2, applied to the shared index definition.
        _manager.deleteDefinition(_idef.getDefinitionID());
    }

    @Test
    public void test_deleteDefinition_4() throws DefinitionNotFoundException,
            DefinitionDeleteFailException, InterruptedException,
            DefinitionExistsException, TaskModelException
    {
        Thread.sleep(500);

        _manager.addDefinition(_idef);

        Thread.sleep(100);

        _manager.deleteDefinition(_idef.getDefinitionID());

    }

    /**
     * non exists.
     */
    @Test(expected = DefinitionNotFoundException.class)
    public void test_getDefinition_1()
            throws DefinitionNotFoundException, DefinitionException,
            InterruptedException
    {
        Thread.sleep(500);

        // Passes only when no other test has left _adef in the model.
        _manager.getDefinition(_adef.getDefinitionID());
    }

    /**
     * normal.
     */
    @Test
    public void test_getDefinition_2() throws DefinitionNotFoundException,
            DefinitionException, TaskModelException, InterruptedException
    {
        Thread.sleep(500);

        _manager.addDefinition(_adef);

        Thread.sleep(100);

        AnalysisDefinition ad = (AnalysisDefinition) _master
                .getDefinition(_adef.getDefinitionID());

        _log.info(ad);

        // Equality here means the analysis definition survived storage and the read through the
        // second model with its content unchanged.
        Assert.assertEquals("Analysis Definition no equal", ad, _adef);

        Thread.sleep(100);

        _manager.deleteDefinition(_adef.getDefinitionID());
    }

    /**
     * non exists.
     */
    @Test(expected = DefinitionNotFoundException.class)
    public void test_getDefinition_3()
            throws DefinitionNotFoundException, DefinitionException,
            InterruptedException
    {
        Thread.sleep(500);

        _manager.getDefinition(_idef.getDefinitionID());
    }

    /**
     * normal.
     */
    @Test
    public void test_getDefinition_4()
            throws DefinitionNotFoundException, DefinitionException,
            TaskModelException, InterruptedException
    {
        Thread.sleep(500);

        _manager.addDefinition(_idef);

        Thread.sleep(200);

        IndexDefinition id = (IndexDefinition) _master
                .getDefinition(_idef.getDefinitionID());

        // As in test_addDefinition_4, the index definition is compared through its toString
        // output.
        Assert.assertEquals(id.toString(), _idef.toString());

        Thread.sleep(200);

        _manager.deleteDefinition(_idef.getDefinitionID());
    }

    /**
     * Only batch build state with non exists def
     */
    @Test(expected = DefinitionNotFoundException.class)
    public void test_updateDefinition_1()
            throws InterruptedException, DefinitionException
    {
        // These update tests use a shorter pause, because an update on a missing ID must raise
        // DefinitionNotFoundException before any state changes.
        Thread.sleep(100);

        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionBatchBuildState.BUILD_REQUESTED);
    }

    /**
     * Only general state with non exist def
     */
    @Test(expected = DefinitionNotFoundException.class)
    public void test_updateDefinition_2()
            throws DefinitionNotFoundException, InterruptedException
    {
        Thread.sleep(100);

        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionGeneralState.ACTIVE);
    }

    /**
     * Only update state
     */
    @Test(expected = DefinitionNotFoundException.class)
    public void test_updateDefinition_3()
            throws DefinitionNotFoundException, InterruptedException
    {
        Thread.sleep(100);

        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
    }

    @Test(expected = DefinitionNotFoundException.class)
    public void test_updateDefinition_4()
            throws DefinitionNotFoundException, InterruptedException
    {
        Thread.sleep(100);

        // Even the combined update must fail as a whole when the ID is missing.
        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionGeneralState.ACTIVE,
                DefinitionBatchBuildState.BUILD_REQUESTED,
                DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);
    }

    @Test
    public void test_updateDefinition_5()
            throws DefinitionNotFoundException, InterruptedException,
            DefinitionExistsException, TaskModelException,
            DefinitionDeleteFailException
    {
        Thread.sleep(100);

        _manager.addDefinition(_adef);

        Thread.sleep(100);

        // After each single-part update, the test pauses and reads the TaskDefinition back through
        // the master, checking only the part that was just set.
        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionBatchBuildState.BUILD_REQUESTED);

        Thread.sleep(100);

        TaskDefinition td = _master.getTaskDefinition(_adef.getDefinitionID());

        System.out.println(td);

        System.out.println(td.getDefinitionState().getDefinitionBatchBuildState());

        // State values are compared with ==, which works because each state is compared against an
        // enum constant.
        Assert.assertTrue(
                td.getDefinitionState()
                        .getDefinitionBatchBuildState() == DefinitionBatchBuildState.BUILD_REQUESTED);

        Thread.sleep(100);

        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionGeneralState.ACTIVE);

        Thread.sleep(100);

        td = _master.getTaskDefinition(_adef.getDefinitionID());

        System.out.println(td.getDefinitionState().getDefinitionGeneralState());

        Assert.assertTrue(td.getDefinitionState()
                .getDefinitionGeneralState() == DefinitionGeneralState.ACTIVE);

        Thread.sleep(100);

        _manager.updateDefinition(_adef.getDefinitionID(),
                DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);

        Thread.sleep(100);

        td = _master.getTaskDefinition(_adef.getDefinitionID());

        System.out.println(td.getDefinitionState().getDefinitionUpdateState());

        Assert.assertTrue(
                td.getDefinitionState()
                        .getDefinitionUpdateState() == DefinitionUpdateState.SUBSCRIBE_AND_LISTEN);

        Thread.sleep(100);

        // delete definition
        _manager.deleteDefinition(_adef.getDefinitionID());
    }

    @AfterClass
    public static void release()
            throws InterruptedException, DefinitionNotFoundException,
            DefinitionException
    {
        // Waits one second so listener work still pending, such as internal deletes, can finish.
        // It does not stop either model or close the connections.
        Thread.sleep(1000);

    }
}
