/*
 * Runs BaseTaskPool against a live ZooKeeper server, with two pool instances sharing one client.
 * The tests add and delete subscription and listener ids through one instance, then check the
 * result with getChildren on the shared client or through the other instance. Several tests count
 * on znodes left or removed by earlier ones, so outcomes depend on the order JUnit runs the
 * methods in. Sleeps give the pools time to finish their ZooKeeper work before results are read.
 */
package udms.core.process.taskpool;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import udms.core.process.taskpool.api.ListenerObserver;
import udms.core.process.taskpool.api.SubscriptionObserver;
import udms.core.process.taskpool.exception.TaskPoolException;
import udms.core.process.taskpool.impl.BaseTaskPool;
import udms.core.utils.zookeeper.ZooKeeperImpl;
import udms.core.utils.zookeeper.ZooKeeperItf;

public class TestBaseTaskPool {
	private static Logger _log = Logger.getLogger(TestBaseTaskPool.class);

	private static final int NUM = 5;

	private static final String ZK_IP = "172.20.1.1";

	private static final String DEFINITION_ID = "ABC";

	/**
	 * Evaluates to "subscription_ABC".
	 */
	private static final String SUBSCRIPTION_ID = subscriptionId(DEFINITION_ID);

	private static final String LISTENER_ID = listenerId();

	private static final String SUBSCRIPTION_PATH = "/udms/subscription";

	/**
	 * Evaluates to "/udms/subscription/subscription_ABC", the path getSubscriptionPath is expected
	 * to build.
	 */
	private static final String SUBSCRIPTION_ID_PATH = SUBSCRIPTION_PATH + "/" + subscriptionId(DEFINITION_ID);

	/**
	 * The listener id is appended as one more path level under the subscription path.
	 */
	private static final String LISTENER_ID_PATH = SUBSCRIPTION_ID_PATH + "/" + listenerId();

	private static BaseTaskPool _tp1 = null;

	private static BaseTaskPool _tp2 = null;

	private static ZooKeeperItf _zk = null;

	private static String[] listenerids = null;
	
	private static String[] subscriptionids=null;
	
	private static String subscriptionId(String definitionId) {
		return "subscription_" + definitionId;
	}

	private static String listenerId() {
		return ZK_IP + ":1010";
	}

	/**
	 * Asserts only when exactly one subscription is reported; any other list size passes silently.
	 */
	static class SubscriptionObserverImpl implements SubscriptionObserver {

		@Override
		public void subscriptionsChanged(List<String> currentSubscriptions) {
			if (currentSubscriptions.size() == 1) {
				Assert.assertEquals("", SUBSCRIPTION_ID, currentSubscriptions.get(0));
			}
		}

	}

	/**
	 * Callbacks do nothing; instances are used only to register and unregister observers.
	 */
	class ListenerObserverImpl implements ListenerObserver {

		@Override
		public void listeneridsLoaded(List<String> currentListeners) {
		}

		@Override
		public void listeneridsChanged(List<String> currentListeners) {
			return;
			
		}

	}

	/**
	 * Both pools start on the same client before any test. The arrays hold "lisnter_id_1" to "_5"
	 * and "subscription_1" to "_5" for test_GetListeners.
	 */
	@BeforeClass
	public static void init() throws IOException, InterruptedException, KeeperException {
		_zk = new ZooKeeperImpl(ZK_IP, 1000);
		_tp1 = new BaseTaskPool(_zk);
		_tp1.start();
		
		_tp2 = new BaseTaskPool(_zk);
		_tp2.start();
		
		listenerids= new String[NUM];
		subscriptionids=new String[NUM];
		
		for (int i = 0; i < NUM; i++) {
			listenerids[i] = "lisnter_id_" + (i + 1);
			subscriptionids[i]= "subscription_" +(i+1);
		}
	}

	@Test
	public void test_GetSubscriptionPath() {
		String path = _tp1.getSubscriptionPath(SUBSCRIPTION_ID);

		Assert.assertEquals("Subscription Path is not equal", SUBSCRIPTION_ID_PATH, path);
	}

	@Test
	public void test_GetListenerIdPath() {
		String path = _tp1.getListenerIdPath(SUBSCRIPTION_ID, LISTENER_ID);

		Assert.assertEquals("Listener Path is not equal", LISTENER_ID_PATH, path);
	}

	@Test
	public void test_AddSubscriptionID() throws TaskPoolException, InterruptedException, KeeperException {
		_tp1.addSubscriptionID(SUBSCRIPTION_ID);
		Thread.sleep(200);
		
		List<String> ls= _zk.getChildren(SUBSCRIPTION_PATH, false);
		_log.info(ls);
		// Only the first child is compared, so any other subscription nodes present do not fail
		// the check.
		Assert.assertEquals("listernerid num for " + SUBSCRIPTION_ID + " is not right", SUBSCRIPTION_ID, ls.get(0));
	}

	/**
	 * Expects an empty subscription root, which needs SUBSCRIPTION_ID to exist beforehand and no
	 * other subscription node.
	 */
	@Test
	public void test_DeleteSubscriptionID_1() throws TaskPoolException, InterruptedException, KeeperException {
		Thread.sleep(200);
		_tp1.deleteSubscriptionID(SUBSCRIPTION_ID);
		
		List<String> ls= _zk.getChildren(SUBSCRIPTION_PATH, false);
		_log.info(ls);
		Assert.assertEquals("listernerid num for " + SUBSCRIPTION_ID + " is not right", 0, ls.size());
	}

	/**
	 * Deleting an id whose node is already gone must raise TaskPoolException.
	 */
	@Test(expected = TaskPoolException.class)
	public void test_DeleteSubscriptionID_2() throws TaskPoolException, InterruptedException, KeeperException {
		Thread.sleep(200);
		_tp1.deleteSubscriptionID(SUBSCRIPTION_ID);
	}

	/**
	 * Adds through _tp2 and then through _tp1, so both instances must operate on the same tree.
	 */
	@Test
	public void test_AddListenerID() throws InterruptedException, TaskPoolException, KeeperException {
		Thread.sleep(200);
		_tp2.addSubscriptionID(SUBSCRIPTION_ID);
		Thread.sleep(200);
		_tp1.addListenerID(SUBSCRIPTION_ID, LISTENER_ID);

		List<String> ls= _zk.getChildren(SUBSCRIPTION_ID_PATH, false);
		_log.info(ls);
		Assert.assertEquals("listernerid num for " + SUBSCRIPTION_ID + " is not right", LISTENER_ID, ls.get(0));
	}

	/**
	 * Adds through one pool and deletes through the other, expecting no listener children left.
	 */
	@Test
	public void test_DeleteListenerID_1() throws TaskPoolException, KeeperException, InterruptedException {
		Thread.sleep(200);
		_tp2.addListenerID(SUBSCRIPTION_ID, LISTENER_ID);
		_tp1.deleteListenerID(SUBSCRIPTION_ID, LISTENER_ID);

		List<String> ls= _zk.getChildren(SUBSCRIPTION_ID_PATH, false);
		_log.info(ls);
		Assert.assertEquals("listernerid num for " + SUBSCRIPTION_ID + " is not right", 0, ls.size());		
	}

	@Test(expected = TaskPoolException.class)
	public void test_DeleteListenerID_2() throws TaskPoolException, KeeperException, InterruptedException {
		_tp1.deleteListenerID(SUBSCRIPTION_ID, LISTENER_ID);
	}

	/**
	 * Builds five subscriptions with five listeners each, waits a second, and then compares ids by
	 * position. getListeners must therefore return listeners in the order of listenerids.
	 */
	@Test
	public void test_GetListeners() throws TaskPoolException, InterruptedException {

		for (int i = 0; i < NUM; i++) {
			_tp1.addSubscriptionID(subscriptionids[i]);
			
			_tp1.addListenerObserver(subscriptionids[i], new ListenerObserverImpl());
			for (int j = 0; j < NUM; j++) {
				_tp2.addListenerID(subscriptionids[i], listenerids[j]);
			}

		}

		Thread.sleep(1000);

		for (int i = 0; i < NUM; i++) {
			String[] ids = _tp2.getListeners(subscriptionids[i]);
			for (int j = 0; j < NUM; j++) {
				Assert.assertEquals("", listenerids[j], ids[j]);
			}

		}
		
		// Every delete must return true, which also clears the tree for later tests.
		for(int i=0; i< NUM; i++){
			for(int j=0; j<NUM; j++){
				Assert.assertTrue("", _tp2.deleteListenerID(subscriptionids[i], listenerids[j]));
			}
			Assert.assertTrue("", _tp2.deleteSubscriptionID(subscriptionids[i]));
		}
	}

	/**
	 * Passes as long as removing an observer that was never registered throws nothing.
	 */
	@Test
	public void test_DeleteListenerObserver() {
		ListenerObserver lob = new ListenerObserverImpl();
		
		_tp1.deleteListenerObserver(SUBSCRIPTION_ID, lob);
	}
	
	@Test
	public void test_Add_And_Delete_ListenerObserver() throws TaskPoolException{
		_tp1.addSubscriptionID(SUBSCRIPTION_ID);
		ListenerObserver lob = new ListenerObserverImpl();
		
		_tp1.addListenerObserver(SUBSCRIPTION_ID, lob);
		_tp1.deleteListenerObserver(SUBSCRIPTION_ID, lob);
	}
	
	@Test 
	public void test_DeleteSubscriptionObserver(){
		SubscriptionObserver sob = new SubscriptionObserverImpl();
		_tp1.deleteSubscriptionObserver(sob);
	}
	
	/**
	 * Registering and then removing the same observer must not throw.
	 */
	@Test
	public void test_Add_And_DeleteSubscriptionObserver(){
		SubscriptionObserver sob = new SubscriptionObserverImpl();
		
		_tp1.addSuscriptionObserver(sob);
		
		_tp1.deleteSubscriptionObserver(sob);
	}
}
