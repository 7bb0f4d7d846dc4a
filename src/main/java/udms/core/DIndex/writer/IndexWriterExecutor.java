package udms.core.DIndex.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.log4j.Logger;

import udms.core.DIndex.DIndexMessage;
import udms.core.DIndex.MockUnit;
import udms.core.DIndex.index.IndexUnit;
import udms.core.DIndex.log.impl.DIndexLog;
import udms.core.DIndex.log.impl.DIndexLogMessage;
import udms.core.DIndex.log.impl.DIndexOperationType;
import udms.core.DIndex.model.DIndexDefinition;
import udms.core.DIndex.operation.mater.IndexAddShardOperation;
import udms.core.DIndex.operation.mater.IndexReloadShardOperation;
import udms.core.DIndex.protocol.InteractionProtocol;
import udms.core.DIndex.protocol.metadata.DIndexMetaData;
import udms.core.DIndex.util.ConfigurationFactory;
import udms.core.DIndex.util.FileUtil;
import udms.core.DIndex.util.HadoopUtil;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.TaskOperation;

public class IndexWriterExecutor {
	/**
	 * Static counter shared by every instance; each constructor increments it and copies the
	 * result into name, so instances are numbered 1, 2, 3 in creation order and toString shows
	 * that number.
	 */
	private static int id = 0;
	private final int name;
	private static final Logger logger = Logger.getLogger(IndexWriterExecutor.class);
	private DIndexDefinition _definition;
	private List<String> _inputFields;
	/**
	 * Holds the shard name plus '_', so "s1" becomes "s1_"; sub-shard directories on HDFS are this
	 * prefix plus num, such as "s1_0" or "s1_3".
	 */
	private String _shardName;// 前缀名
	private String _hdfsRoot;// HDFS上的存储索引根路径
	private DIndexWriter _writer;// 写对象 永远指向待上传的indexfile
	private InteractionProtocol _protocol;// 交互协议
	private File _workFile;// 工作文件 现在在处理的文件 index file
	private FileSystem _fs;// hdfs文件系统
	/**
	 * Uploads always go to the sub-shard of this number; findMaxShardNumOnHDFS sets it at start
	 * and increaseShardNum raises it once the current sub-shard is queued for merging.
	 */
	private int num = 0;// 文件的最大的索引号
	/**
	 * The first constructor sets this to the construction time and the second leaves it at 0, so
	 * under the second one the upload task's ten-hour check passes on its first run.
	 */
	private Long lastUploadTime = new Long(0);// 上一次上传的时间
	/**
	 * The upload task compares this for exact equality with the writer's current size; an equal
	 * value means nothing was written since the last upload, and the task skips.
	 */
	private double lastUploadSize;// 上次上传后的size大小
	/**
	 * Counts writes up to 101; only after that does write read the shard size, so the size check
	 * is skipped for the first 101 writes after start or after an upload.
	 */
	private int count = 0;
    private DIndexLog log;//DIndex的日志类
	
	/**
	 * Accepts only names made of the prefix plus a suffix that Integer.parseInt accepts: with
	 * prefix "s1_", "s1_12" passes, while "s1_x", "s1_" and "s10_2" are rejected.
	 */
	private PathFilter shardNameFilter = new PathFilter() {
		@Override
		public boolean accept(Path path) {
			String filename = path.getName();
			if (!filename.startsWith(_shardName))
				return false;
			try {
				Integer.parseInt(filename.substring(_shardName.length()));
				return true;
			} catch (NumberFormatException e) {
			}
			return false;
		}
	};

	private File _shardFile; // 本地索引文件
	private File _oldFile;// 存放上一次没来得及上传索引文件的目录
	/**
	 * Set with mergeName under mergeLock while a sub-shard is being merged, so waitToChange can
	 * hold back changes to that same sub-shard and stop can wait for the merge.
	 */
	private volatile boolean isMerging = false; // 是否正在合并
	private volatile String mergeName = "";// 合并文件的名称
	/**
	 * True while the delete-and-update worker is draining its queues; stop waits on changeLock
	 * while it is set.
	 */
	private volatile boolean isChanging = false;
	private String hostAddress = "";

	private BlockingQueue<DIndexMessage> _messageQueue;// 待处理信息队列
	private BlockingQueue<Map<String, List<String>>> _deleteQueue;// 待删除的cds列表队列
	private BlockingQueue<Map<String, List<IndexUnit>>> _updateQueue;// 待更新的cds列表队列
	private BlockingQueue<String> _mergeQueue;// 待合并的child commit队列

	/**
	 * Keys are sub-shard names looked up in the log; delete() moves the whole map into
	 * _deleteQueue and starts a new one, so the worker owns each queued map.
	 */
	private Map<String, List<String>> _deleteMap;// map先收集，当达到delete_size时放入delete_list中
	private Map<String, List<IndexUnit>> _updateMap;// 也是一样 更新列表
	private ExecutorService es;// IndexWriterExecutor自己线程池
	private ScheduledThreadPoolExecutor scheduler;// 调度线程池
	private Object mergeLock = new Object();
	private Object changeLock = new Object();
	
	/**
	 * Guarded by uploadLock; while true, write waits on uploadLock and the upload task returns
	 * without doing anything.
	 */
	private Boolean isUploading = false;
	private Object uploadLock = new Object();
	/**
	 * Guards lastUploadTime and lastUploadSize, and keeps the upload task's check-and-upload as
	 * one step against the updates made at the end of upload.
	 */
	private final Object uploadTimeLock = new Object();

	// 内部类 合并索引的线程
	private class MergeThread implements Runnable {
		/**
		 * This is _mergeQueue, filled only by checkShardOversize with names of sub-shards that
		 * outgrew the shard limit.
		 */
		private BlockingQueue<String> queue;// 待合并的文件名列表
		private DIndexWriter mergeWriter;// 合并工作用的合并工人

		public MergeThread(BlockingQueue<String> q) {
			this.queue = q;
		}

		private void mergeIndex(String shardName) {
			// Publishing the name under mergeLock lets waitToChange block the change worker only
			// when it targets this same sub-shard.
			synchronized (mergeLock) {
				isMerging = true;
				mergeName = shardName;
			}
			// 合并的分片文件的路径
			String hdfsPath = _hdfsRoot + "/" + shardName;
			// 本地合并准备处理的文件夹
			String mergePath = _shardFile.getAbsolutePath() + "/mergeFile";
			// Prepares _shardFile/mergeFile as a directory; a plain file of that name is deleted
			// and replaced by a directory.
			File mergeFile = new File(mergePath);
			
			if (!mergeFile.exists())
			{
				mergeFile.mkdir();
			}
			else if (mergeFile.isFile())
			{
				mergeFile.delete();
				mergeFile.mkdir();
			}
			
			// Copying the HDFS directory into mergePath places the sub-shard under
			// mergeFile/<shardName>, which is the path the writer opens here.
			File shardFile = new File(mergePath + "/" + shardName);
			// True only between deleting the HDFS sub-shard and finishing the copy back, which is
			// the one window where the catch block must rescue the merged index.
			boolean hdfsDeleted = false;
			try {
				logger.info("MergeThread: copy " + hdfsPath + " to " + mergePath);
				// 把hdfs上的路径下载到本地
				_fs.copyToLocalFile(new Path(hdfsPath), new Path(mergePath));
				// 删除.crc文件
				HadoopUtil.deleteCheckSum(mergeFile);
				mergeWriter = getWriter(_definition.getIndexWriterName(), shardFile);
				if (mergeWriter == null) {
					throw new IOException("cannot open the index " + shardFile);
				}
				// 合并并关闭
				mergeWriter.mergeIndex();
				logger.debug("delete the index file on the HDFS");
				// 删除hdfs上原来的文件
				HadoopUtil.deleteDirectory(hdfsPath);
				hdfsDeleted = true;
				logger.info("MergeThread: copy " + mergePath + " to " + hdfsPath);
				// 将新创建的合并文件推送到hdfs
				HadoopUtil.copyDirToHDFS(mergePath, hdfsPath);
				hdfsDeleted = false;
			} catch (IOException e) {
				e.printStackTrace();
				// keep the merged index in _oldFile so that init uploads it on the next start
				if (hdfsDeleted) {
					// The merged directory is moved before the finally block deletes mergeFile,
					// otherwise the only merged copy would be lost along with it.
					shardFile.renameTo(new File(_oldFile, shardName));
				}
			} finally {
				// 删除中间文件夹
				FileUtil.deleteDirectory(mergeFile);
			}
			// The master is notified even when the merge failed, so search nodes reload whatever
			// the HDFS directory now holds.
			notifySearchMaster(shardName);
			// Clearing the flag and calling notifyAll wakes waitToChange callers and stop, both of
			// which wait on mergeLock.
			synchronized (mergeLock) {
				isMerging = false;
				mergeName = "";
				mergeLock.notifyAll();
			}
		}

		@Override
		public void run() {
			try {
				// Merges begin only after a notify on mergeLock; each wake-up drains every queued
				// name. An interrupt makes wait throw, which ends the thread through the outer
				// catch.
				while (!Thread.interrupted()) {
					// 等待合并通知
					synchronized (mergeLock) {
						mergeLock.wait();
					}
					while (queue != null && queue.size() > 0) {
						logger.debug("+++++++++++++++++++++++++++++++++++");
						logger.debug("Begin to merge the index");
						logger.debug("+++++++++++++++++++++++++++++++++++");
						mergeIndex(queue.take());
						Thread.yield();// 让渡cpu 执行别的线程
					}
					Thread.yield();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// 内部类 继承Runnable接口 更新和删除索引的线程
	private class DeleteAndUpdateThread implements Runnable {
		private long times = 0;
		private BlockingQueue<Map<String, List<String>>> deleteQueue;// 删除队列
		private BlockingQueue<Map<String, List<IndexUnit>>> updateQueue;// 更新队列
		private DIndexWriter writer;

		public DeleteAndUpdateThread(BlockingQueue<Map<String, List<String>>> dqueue,
				BlockingQueue<Map<String, List<IndexUnit>>> uQueue) {
			this.deleteQueue = dqueue;
			this.updateQueue = uQueue;
		}

		// 查看是不是在执行Merging线程，如果是就等待
		private void waitToChange(String shardName) {
			// Waits at most once and only while a merge of this same sub-shard is running;
			// mergeIndex's closing notifyAll ends the wait, and an interrupt just returns.
			synchronized (mergeLock) {
				if (isMerging && mergeName.equals(shardName)) {
					try {
						logger.info("changeindex: I am waiting...");
						mergeLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// 更改索引，dlist是要删除的，ulist是要更新的
		private void changeIndex(String shardName, List<String> dlist, List<IndexUnit> ulist) {
			// HDFS上分片的路径
			String hdfsPath = _hdfsRoot + "/" + shardName;
			// Works on a scratch directory _shardFile/processFile, replacing a plain file of that
			// name, and deletes it again in the finally block.
			String processPath = _shardFile.getAbsolutePath() + "/processFile";
			File processFile = new File(processPath);
			if (!processFile.exists()) {
				processFile.mkdir();
			} else if (processFile.isFile()) {
				processFile.delete();
				processFile.mkdir();
			}
			try {
				// Checked before the download and again before each HDFS step, because a merge of
				// this sub-shard may start between steps.
				waitToChange(shardName);
				// 复制到本地执行删除和更新操作
				logger.debug("copy remote" + hdfsPath + " to local " + processPath);
				_fs.copyToLocalFile(new Path(hdfsPath), new Path(processPath));
				File shardFile = new File(processPath + "/" + shardName);
				// Each index file in the downloaded sub-shard gets its own writer; the delete list
				// and update list are shared across the files, so one applied on an earlier file
				// is not retried on a later one.
				for (File file : shardFile.listFiles()) {
					writer = getWriter(_definition.getIndexWriterName(), file);
					if (writer == null) {
						throw new IOException("cannot open the index " + file);
					}
					boolean flag = false;
					// 进行删除更新操作
					if (dlist != null && dlist.size() > 0) {
						logger.debug("current file: " + file.getName() + " delete list" + dlist);
						for (int i = 0; i < dlist.size(); i++) {
							if (writer.deleteIndex(dlist.get(i))) {
								flag = true;
								logger.debug("flag is " + flag + " " + dlist.get(i) + " is deleted on "
										+ file.getAbsolutePath());
								// The id is removed once deleted, and i is decremented so the
								// element that shifts into slot i is checked next: with [a,b,c]
								// and b deleted, the list becomes [a,c] and c is examined at index
								// 1.
								dlist.remove(i);
								i--;
							}
						}
					}
					if (ulist != null && ulist.size() > 0) {
						logger.debug("current file: " + file.getName() + " update list" + ulist);
						for (int i = 0; i < ulist.size(); i++) {
							logger.debug("update index on: " + file.getAbsolutePath());
							// The same remove-and-step-back pattern as deletes; units still in
							// ulist after every file has been tried are dropped, since ulist
							// belongs to a map already taken from the queue.
							if (writer.updateIndex(ulist.get(i), ulist.get(i).getCDSId())) {
								flag = true;
								logger.debug(
										"flag is " + flag + " " + ulist.get(i).getCDSId() + " is update on " +
												file.getAbsolutePath());
								logger.debug("Delete " + ulist.remove(i));
								i--;
							}
						}
					}
					logger.info("before close " + ulist);
					// The writer is closed before the directory is renamed and uploaded, so the
					// uploaded copy holds the applied changes.
					writer.closeIndex();

					if (flag) {
						// 修改完记得copy到hdfs上
						waitToChange(shardName);
						// The old remote copy of this file is deleted, and the local one is
						// renamed to the current millisecond count, so the upload arrives under a
						// fresh name inside the same sub-shard directory.
						HadoopUtil.deleteDirectory(hdfsPath + "/" + file.getName());
						File newFile = new File(file.getParent(), System.currentTimeMillis() + "");
						file.renameTo(newFile);
						HadoopUtil.deleteCheckSum(newFile);
						waitToChange(shardName);
						logger.debug("copy local " + newFile.getName() + " to remote " + hdfsPath);
						HadoopUtil.safeCopyFromLocalFile(newFile.getAbsolutePath(), hdfsPath);
					}
				}
			} catch (IOException e) {
				logger.error("update or delete doc in index fail..." + e);
			} finally {
				FileUtil.deleteDirectory(processFile);
				processFile.delete();
			}
			// Runs even when the change failed, so the master always gets a reload or add request
			// for this sub-shard.
			notifySearchMaster(shardName);
		}

		@Override
		public void run() {
			while (!Thread.interrupted()) {
				// Setting isChanging under changeLock before the drain lets stop see that a round
				// is in progress.
				synchronized (changeLock) {
					logger.debug("Execute : " + (times++) + " times...");
					isChanging = true;
				}
				Map<String, List<String>> d_shard2cds = null;
				Map<String, List<IndexUnit>> u_shard2cds = null;
				if (logger.isDebugEnabled()) {
					System.out.println("==================================");
					System.out.println("delete queue size is : " + deleteQueue.size());
					System.out.println("update queue size is : " + updateQueue.size());
					System.out.println("==================================");
				}
				// Only this thread takes from these queues, so once a size check is positive the
				// take that follows returns at once; each pass takes at most one map from each
				// queue.
				while (deleteQueue.size() > 0 || updateQueue.size() > 0) {
					d_shard2cds = null;
					u_shard2cds = null;
					try {
						if (deleteQueue != null && deleteQueue.size() > 0)
							d_shard2cds = deleteQueue.take();
						if (updateQueue != null && updateQueue.size() > 0)
							u_shard2cds = updateQueue.take();
					} catch (InterruptedException e) {
						logger.error("taking the delete or update list from blocking queue fail.\n" + e);
					}
					if (d_shard2cds == null && u_shard2cds == null) {
						continue;
					}
					List<IndexUnit> units = null;
					String shardName = null;
					List<String> dl = null;
					boolean flag = false;
					if (d_shard2cds != null && d_shard2cds.size() > 0) {
						for (Entry<String, List<String>> entry : d_shard2cds.entrySet()) {
							shardName = entry.getKey();
							dl = entry.getValue();
							// An update list for the same sub-shard is pulled out and applied with
							// its deletes in one download, and removed so that the update-only
							// loop below does not apply it a second time.
							if (u_shard2cds != null) {
								units = u_shard2cds.get(shardName);
								u_shard2cds.remove(shardName);
							}
							changeIndex(shardName, dl, units);
							flag = true;
						}
					}
					if (u_shard2cds != null && u_shard2cds.size() > 0) {
						for (Entry<String, List<IndexUnit>> entry : u_shard2cds.entrySet()) {
							shardName = entry.getKey();
							units = entry.getValue();
							changeIndex(shardName, null, units);
						}
					}
				}
				Thread.yield();

				try {
					// 更新和删除完之后等待唤醒
					synchronized (changeLock) {
						isChanging = false;
						changeLock.notifyAll();
						changeLock.wait();
					}
				} catch (InterruptedException e) {
					logger.debug("the thread is stop...");
					// The interrupt flag is set again so the while condition sees it and the
					// thread ends.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void printInfomaition() {
		// Both maps are printed only with debug logging on; the two flags are always printed.
		if (logger.isDebugEnabled()) {
			System.out.println("Delete Map:");
			for (Entry<String, List<String>> entry : _deleteMap.entrySet()) {
				System.out.println("Key: " + entry.getKey() + " Values: " + entry.getValue());
			}
		}
		if (logger.isDebugEnabled()) {
			System.out.println("Update Map: ");
			for (Entry<String, List<IndexUnit>> entry : _updateMap.entrySet()) {
				System.out.println("Key: " + entry.getKey() + " Values: " + entry.getValue());
			}
		}
		System.out.println("is Merging? " + isMerging);
		System.out.println("is Chaging? " + isChanging);
	}

	/**
	 * 分片书写器执行器构造函数
	 *
	 * @param shardName
	 *            分片名
	 * @param definition
	 *            索引元数据对象
	 * @param hdfsRoot
	 *            HDFS根目录
	 * @param rootfile
	 *            本地索引根目录
	 */
	public IndexWriterExecutor(String shardName, DIndexDefinition definition, String hdfsRoot, File rootfile,
			InteractionProtocol protocol, HTableInterface htable) throws IOException {
		// The order matters: queues and maps exist before init, init sets _fs and _writer before
		// the workers that use them start, and the timer starts last.
		id++;
		name = id;
		// 本分片前缀：分片名+"_"
		_shardName = shardName + '_';
		_definition = definition;
		_inputFields = _definition.getInputFeatures();
		logger.info(_inputFields);
		_hdfsRoot = hdfsRoot;
		_shardFile = new File(rootfile, shardName);
		logger.info("shard file is " + _shardFile.getAbsolutePath());
		_protocol = protocol;
		_oldFile = new File(rootfile, "oldFile");
		_messageQueue = new LinkedBlockingQueue<DIndexMessage>();
		_deleteQueue = new LinkedBlockingQueue<Map<String, List<String>>>();
		_deleteMap = new HashMap<String, List<String>>();
		_updateQueue = new LinkedBlockingQueue<Map<String, List<IndexUnit>>>();
		_updateMap = new HashMap<String, List<IndexUnit>>();
		_mergeQueue = new LinkedBlockingQueue<String>();
        // The log records which sub-shard each CDS id went to; update and delete use it to find
        // where to apply changes the open writer cannot make.
        log = new DIndexLog(htable);
		createOldFile();
		lastUploadTime = System.currentTimeMillis();
		init();// 初始化此类shard操作对象，找到最新的索引来接着干....
		
		es = Executors.newFixedThreadPool(3);
		es.execute(new DeleteAndUpdateThread(_deleteQueue, _updateQueue));
		// delete and update thread
		es.execute(new MergeThread(_mergeQueue));// merge thread
		es.execute(new MessageProcessor());
		// message processor thread
		createTimer();
	}

	/**
	 * 分片书写器执行器构造函数
	 *
	 * @param shardName
	 *            分片名
	 * @param definition
	 *            索引元数据对象
	 * @param hdfsRoot
	 *            HDFS根目录
	 * @param rootfile
	 *            本地索引根目录
	 * @param queue
	 *            信息队列
	 */
	public IndexWriterExecutor(String shardName, DIndexDefinition definition, String hdfsRoot, File rootfile,
			InteractionProtocol protocol, HTableInterface htable, BlockingQueue<DIndexMessage> queue)
					throws IOException {
		id++;
		name = id;
		logger.error("Queue is null..." + queue);
		// The caller's queue is used for messages, so whatever code holds it feeds the message
		// processor directly.
		_messageQueue = queue;
		_shardName = shardName + '_';
		_definition = definition;
		_inputFields = definition.getInputFeatures();
		_hdfsRoot = hdfsRoot;
		_shardFile = new File(rootfile, shardName);
		_protocol = protocol;
		_oldFile = new File(rootfile, "oldFile");
		_deleteQueue = new LinkedBlockingQueue<Map<String, List<String>>>();
		_deleteMap = new HashMap<String, List<String>>();
		_updateQueue = new LinkedBlockingQueue<Map<String, List<IndexUnit>>>();
		_updateMap = new HashMap<String, List<IndexUnit>>();
		_mergeQueue = new LinkedBlockingQueue<String>();
        log = new DIndexLog(htable);
		createOldFile();

		init();
		es = Executors.newFixedThreadPool(3);
		es.execute(new DeleteAndUpdateThread(_deleteQueue, _updateQueue));
		// delete and update thread
		es.execute(new MergeThread(_mergeQueue));// merge thread
		es.execute(new MessageProcessor());
		// message processor thread
		createTimer();
	}

	private void createTimer() {

		// TimerTask is used here only as a Runnable; the delete and update tasks flush whatever
		// has been batched, whatever its size.
		TimerTask deleteTask = new TimerTask() {
			@Override
			public void run() {
				delete();
			}
		};

		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				update();
			}
		};
		
		TimerTask uploadTask = new TimerTask() {
			@Override
			public void run() {
				// is uploading
				synchronized (uploadLock) {
					// The upload task returns at once while an upload is in progress instead of
					// waiting for it.
					if (isUploading) {
						return;
					}
				}				

				// upload
				synchronized (uploadTimeLock) {
					try {
						// With no writer (getWriter failed) there is nothing to upload; write()
						// opens one again.
						if (_writer == null) {
							return;
						}
						double curSize = _writer.getShardSize();
						
						// Skips until the local index reaches a tenth of the commit size: with a
						// commit size of 100, a size of 9 returns here and 12 goes on to the
						// checks below.
						if (curSize < _definition.getCommitShardSize() / 10.0)
						{
							return;
						}
						
						
						if ((lastUploadSize == curSize)) {
							
							return;
						}

						// Uploads only when more than ten hours (10*60*60*1000 ms) have passed
						// since the last upload, so this path covers indexes that grow too slowly
						// to reach the commit size in write.
						if ((System.currentTimeMillis() - lastUploadTime > 10 * 60 * 60 * 1000)) {
							logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@");
							logger.debug("    I start to upload");
							logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@");
							upload();
						}
					} catch (IOException e) {
						logger.error("schedule task upload index fail...\n" + e);
					}
				}
			}
		};

		scheduler = new ScheduledThreadPoolExecutor(4);
		// Delete flushes every 5 minutes and update flushes every 2 minutes, both starting after 1
		// second; the upload check runs every 2 minutes, starting after 60 seconds.
		scheduler.scheduleAtFixedRate(deleteTask, 1,5 * 60l, TimeUnit.SECONDS);
		scheduler.scheduleAtFixedRate(updateTask, 1,2 * 60l, TimeUnit.SECONDS);
		scheduler.scheduleAtFixedRate(uploadTask, 1*60,2 * 60l, TimeUnit.SECONDS);
	}

	private void createOldFile() {
		// Makes sure oldFile is a directory, deleting a plain file of that name first.
		if (_oldFile.exists() && _oldFile.isFile()) {
			_oldFile.delete();
			_oldFile.mkdir();
		} else if (!_oldFile.exists()) {
			_oldFile.mkdir();
		}
	}

	// 找到最新的分片的索引 赋值给num
	private void findMaxShardNumOnHDFS() throws IOException {
		// num becomes the largest suffix among matching directories: "s1_0", "s1_2" and "s1_1"
		// give 2. When none match, the directory for the current num, 0 on a fresh start, is
		// created.
		FileStatus[] statues = _fs.listStatus(new Path(_hdfsRoot), shardNameFilter);
		if (statues != null && statues.length > 0) {
			// 拿到路径名包含索引名字
			String name = statues[0].getPath().getName();
	        // 选出最大的子分片名
			num = Integer.parseInt(name.substring(_shardName.length()));
			for (FileStatus status : statues) {
				name = status.getPath().getName();
				int newnum = Integer.parseInt(name.substring(_shardName.length()));
				// 赋值给num
				if (num <= newnum) {
					num = newnum;
				}
			}
		} else {
			logger.info("by now there is no dir in HDFS so create the file of number 0");
			_fs.mkdirs(new Path(getShardPathOnHDFS()));
		}
	}
	
	// 初始化这个对象
	private void init() throws IOException {
		// get IP
		try {
			// The host address begins every local index file name; if it cannot be resolved,
			// construction fails with a RuntimeException.
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}

		Configuration conf = ConfigurationFactory.getConf();
		_fs = FileSystem.get(conf);
		findMaxShardNumOnHDFS();

		// Resumes the newest local index file left by an earlier run if one exists; otherwise a
		// new name of host address plus current time is used.
		String oldName = getLastIndexFileName();
		if (oldName == null) {
			_workFile = new File(_shardFile, getIndexFileName());
			logger.debug("there is no old indexFile lefted by last time, "
					+ "create a new indexFile : " + _workFile.getName());
		} else {
			if (_writer != null) {
				logger.debug("Writer is not null, close it...");
				_writer.closeIndex();
			}
			_workFile = new File(_shardFile, oldName);
			logger.debug("there is an indexFile lefted by last time : " + _workFile.getName());
		}
		// 上传lefted的文件
		// if there is files in the old dir, it may because the last process
		// failed.
		if (_oldFile.listFiles() != null) {
			// Each entry of oldFile, such as a merged index rescued by MergeThread, is copied into
			// the current sub-shard on HDFS; a failed copy is logged and the loop goes on.
			for (File file : _oldFile.listFiles()) {
				try {
					HadoopUtil.safeCopyFromLocalFile(file.getAbsolutePath(), getShardPathOnHDFS());
				} catch (IOException e) {
					logger.error("copy the files left by precious failed process to hdfs failed.");
				}
			}
		}
		_writer = getWriter(_definition.getIndexWriterName(), _workFile);
	}

	@Override
	public String toString() {
		return "IndexWriterExecutor " + name;
	}

	public int getQueueSize() {
		return _messageQueue.size();
	}

	private String getSubShardName() {
		return _shardName + num;
	}

	public String getShardName() {
		// Returns the text before the first '_' of the prefix, so a shard named "a_b" is reported
		// as "a".
		return _shardName.substring(0, _shardName.indexOf('_'));
	}

	public String getShardPathOnHDFS() {
		return _hdfsRoot + '/' + _shardName + num;
	}

	public String getLocalIndexPath() {
		return _workFile.getAbsolutePath();
	}

	/**
	 * 放入信息
	 *
	 * @param message
	 *            信息
	 */
	public void putMessage(DIndexMessage message) {
		try {
			// Blocks only if the queue is bounded; the first constructor's queue is unbounded. On
			// interrupt the message is dropped after printing the trace.
			_messageQueue.put(message);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消耗掉信息
	 *
	 * @param message
	 *            信息
	 */
	public void takeMessage(TaskMessage message) {
		try {
			// Removes and discards the head, blocking while the queue is empty; the argument is
			// not used.
			_messageQueue.take();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String getLastIndexFileName() {
		String[] names = _shardFile.list();
		String filename = null;
		long num = 0;
		if (names == null || names.length == 0) {
			return null;
		} else {
			for (String name : names) {
				if (name.startsWith("unKnownHost") || name.startsWith(hostAddress)) {
					try {
						long tmpnum = Long.parseLong(name.substring(hostAddress.length()));
						if (tmpnum > num) {
							num = tmpnum;
							filename = name;
						}
					} catch (NumberFormatException e) {
						// ignore...
					}
				}
			}
			return filename;
		}
	}

	/**
	 * 通过类名获取具体的DIndexWriter对象
	 *
	 * @param className
	 *            类名
	 * @param dir
	 *            索引在本地的存放位置,也就相当于是一个_shardFile
	 * @return 具体的DIndexWriter对象
	 */
	private DIndexWriter getWriter(String className, File dir) {
		// Returns null instead of throwing when the class is missing, instantiation fails, or
		// initWriter throws an IOException. Callers then hold no writer: write() opens one again,
		// and the others refuse or skip.
		try {
			@SuppressWarnings("unchecked")
			Class<? extends DIndexWriter> writerclass = (Class<? extends DIndexWriter>) Class.forName(className);
			DIndexWriter writer = writerclass.newInstance();
			writer.initWriter(dir, _definition);
			return writer;
		} catch (ClassNotFoundException e) {
			logger.error(className + " is not found!");
		} catch (InstantiationException e) {
			logger.error("Initial the " + className + "fail!");
		} catch (IllegalAccessException e) {
			logger.error("Illegal Access Exception: " + e);
		} catch (IOException e) {
			logger.error("IO Exception: " + e);
		}
		return null;
	}

	/**
	 * Waits once each for a running upload, merge and change round before shutting down, and
	 * returns true at once when no writer exists. The worker threads are interrupted so that
	 * their loops end.
	 */
	public boolean stop() throws IOException, InterruptedException {
		// Each flag below is checked once under its own lock, so a round that begins after its
		// check is not waited for.
		if (_writer == null) {
			return true;
		}
		logger.info("IndexWriterExecutor is stoping");

		synchronized (uploadLock) {
			if (isUploading) {
				uploadLock.wait();
			}
		}
		
		// 等待合并结束
		synchronized (mergeLock) {
			if (isMerging) {
				mergeLock.wait();
			}
		}

		// 等待更新和删除结束
		synchronized (changeLock) {
			if (isChanging) {
				changeLock.wait();
			}
		}

		// shut down scheduled tasks
		scheduler.shutdown();

		// shut down all threads of IndexWriterExecutor
		es.shutdownNow();

		// close the index
		boolean res = _writer.closeIndex();

		return res;
	}

	/*
	 * 用主机地址加时间戳作为索引文件名
	 */
	private String getIndexFileName() {
		return hostAddress + System.currentTimeMillis();
	}

	private void notifySearchMaster(String shardName) {
		String indexName = _definition.getDefinitionID();
		DIndexMetaData indexMD = _protocol.getIndexMD(indexName);
		if (indexMD == null) {
			logger.error("Get index meta data fail!");
		}
		// The shard id is the definition id, '#', and the sub-shard name; if the metadata already
		// lists it a reload is queued, otherwise, including when the metadata could not be read,
		// an add-shard operation is queued.
		if (indexMD != null && indexMD.getShardNames().contains(indexName + '#' + shardName)) {// 更新索引！

			logger.debug("Inform the search server to notify the search node"
					+ " reload the shard: " + getShardName());
			IndexReloadShardOperation operation = new IndexReloadShardOperation(indexName,
					indexName + '#' + shardName);
			_protocol.addMasterOperation(operation);
		} else {// 添加新索引！
			logger.info("The index:" + indexName + " does not "
					+ " have the shard:" + _shardName + num + " so add the shard"
					+ " as a new shard");
			IndexAddShardOperation operation = new IndexAddShardOperation(indexName);
			operation.addShard(indexName + "#" + shardName);
			_protocol.addMasterOperation(operation);
		}
	}

	private void upload() throws IOException {
		// Holding uploadLock with isUploading set makes write wait until the old index is closed
		// and copied and a fresh writer is open; notifyAll then releases it.
		synchronized (uploadLock) {
			isUploading = true;
			
			logger.info("upload the local shard, so Closing the Indexer");
			_writer.closeIndex();
			HadoopUtil.safeCopyFromLocalFile(_workFile.getAbsolutePath(), getShardPathOnHDFS());
			_workFile = new File(_shardFile, getIndexFileName());
			_writer = getWriter(_definition.getIndexWriterName(), _workFile);
			logger.info("Initialize a new Indexwriter, " + _workFile.getAbsolutePath());
			notifySearchMaster(_shardName + num);
			
			isUploading = false;
			uploadLock.notifyAll();
		}

		// Recording the size of the newly opened writer makes the upload task skip until something
		// new is written.
		synchronized (uploadTimeLock) {
			lastUploadTime = System.currentTimeMillis();
			lastUploadSize = _writer.getShardSize();
		}

	}

	/**
	 * 用于IndexWriterExecutor 写索引的方法
	 * <p>
	 *
	 * @param unit
	 *            索引单元
	 * @param cdsid
	 *            索引单元的id
	 * @return result
	 * @throws IOException
	 */
	public boolean write(IndexUnit unit, String cdsid) throws IOException {
		System.out.println(this + " create index " + cdsid);
        log.writeLog(getShardName(), new DIndexLogMessage(DIndexOperationType.CREATE, cdsid));
		double localShardSize = 0;
		if (_writer == null) {
			if (_workFile == null) {
				_workFile = new File(_shardFile, getIndexFileName());
			}
			logger.debug("Creating a writer...");
			_writer = getWriter(_definition.getIndexWriterName(), _workFile);
			if (_writer == null) {
				throw new IOException("cannot open the index " + _workFile);
			}
		}
		boolean res = false;

	
		// Writing under uploadLock means no unit goes into a writer that upload is closing; if the
		// wait is interrupted, res stays false and the unit is not written.
		synchronized (uploadLock) {
			// write index
			try {
				if (isUploading) {
					uploadLock.wait();
				}
				res = _writer.writeIndex(unit, cdsid);
				if (count > 100) {
					localShardSize = _writer.getShardSize();
				}
			} catch (IOException e) {
				logger.error("When index the index unit of cds:" + cdsid + ", it failed.");
				throw e;
			} catch (InterruptedException e) {
				logger.error("Upload Lock was interrupted",e);
			}
		}
        // Records the CDS id against the current sub-shard name, which update and delete later
        // read through log.getShardName to decide where a batched change must go.
        log.writeLog(cdsid, getSubShardName());
		if (!res) {
			logger.error("index the index unit of cds:" + cdsid + " failed.");
			return res;
		}
		// Once count is above 100, each write reads the size; when it exceeds the commit size the
		// index is uploaded, count goes back to 0, and the HDFS sub-shard is checked against the
		// limit.
		if (count > 100) {
			if (localShardSize > _definition.getCommitShardSize()) {
				logger.debug("local shard size : " + localShardSize);
				upload();
				count = 0;
				checkShardOversize();
			}
		} else {
			++count;
		}
		return res;
	}

	/**
	 * 检验索引分片的大小，如果超出标准要合并
	 */
	private void checkShardOversize() throws IOException {
		double size = HadoopUtil.getDirSizeOnHDFS(getShardPathOnHDFS());
		logger.info("Current shard size on HDFS: " + size);
		// With a shard limit of 100 and an HDFS size of 120, "s1_3" is queued for merging and num
		// becomes 4, so later uploads go into a new directory while the merge runs.
		if (size > _definition.getShardLimit()) {
			String oldShardName = getSubShardName();
			// 合并分片
			_mergeQueue.add(oldShardName);
			// 增加子分片序号
			increaseShardNum();
			// 合并
			synchronized (mergeLock) {
				mergeLock.notifyAll();
			}
		}
	}

	public boolean commit() throws IOException {
		logger.debug("the local index has been changed, just upload ");
		// Does the same steps as upload but without uploadLock, the isUploading flag or the upload
		// time and size records; it needs an open writer.
		_writer.closeIndex();
		if (logger.isDebugEnabled()) {
			logger.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			logger.debug(_workFile.getAbsolutePath() + " upload to " + getShardPathOnHDFS());
			logger.debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		}
		HadoopUtil.safeCopyFromLocalFile(_workFile.getAbsolutePath(), getShardPathOnHDFS());
		_workFile = new File(_shardFile, getIndexFileName());
		_writer = getWriter(_definition.getIndexWriterName(), _workFile);
		notifySearchMaster(_shardName + num);
		return true;
	}

	/**
	 * 更新索引单元的方法
	 * 
	 * @param unit
	 *            索引单元
	 * @return 个更新结果
	 * @throws IOException
	 *             处理IO流的意外
	 */
	public synchronized boolean update(IndexUnit unit) throws IOException {
		// Returns false and logs nothing when no writer is open. The open writer is tried first;
		// only units it cannot update are batched under the sub-shard from the log.
		if (_writer != null) {
		    log.writeLog(getShardName(), new DIndexLogMessage(DIndexOperationType.UPDATE, unit.getCDSId()));
			if (_writer.updateIndex(unit, unit.getCDSId())) {
				logger.info("update without download the index file...");
				return true;
			}			
		
			String shardName = log.getShardName(unit.getCDSId());
			logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			logger.debug("update the index item " + unit.getCDSId() + " on " + shardName);
			logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			if (_updateMap.containsKey(shardName)) {
				_updateMap.get(shardName).add(unit);
			} else {
				List<IndexUnit> units = new ArrayList<IndexUnit>();
				units.add(unit);
				_updateMap.put(shardName, units);
			}
			// 阀值
			if (this.getUpdateMapSize() > _definition.getUpdateSize()) {
				logger.info("update map size : " + _updateMap.size());
				update();
			}
			return true;
		}
		return false;
	}

	private int getUpdateMapSize() {
		int num = 0;
		for (Entry<String, List<IndexUnit>> entry : _updateMap.entrySet()) {
			num += entry.getValue().size();
		}

		return num;
	}

	/**
	 * Both update methods are synchronized on this, so swapping in a new map cannot interleave
	 * with update(IndexUnit) adding to the old one.
	 */
	private synchronized void update() {
		if (_updateMap != null && _updateMap.size() > 0) {
			if (logger.isDebugEnabled()) {
				for (Entry<String, List<IndexUnit>> entry : _updateMap.entrySet()) {
					System.out.println("Key: " + entry.getKey() + " Values: " + entry.getValue());
				}
			}
			_updateQueue.add(_updateMap);
			_updateMap = new HashMap<String, List<IndexUnit>>();
			// Notifying changeLock wakes the change worker if it is waiting for new work.
			synchronized (changeLock) {
				changeLock.notifyAll();
			}
		}
	}

	public synchronized boolean delete(String cdsid) throws IOException {
		// Mirrors update(IndexUnit): the open writer is tried first, then the id is batched under
		// its logged sub-shard and flushed once the total exceeds the delete size.
		if (_writer != null) {
		    log.writeLog(getShardName(), new DIndexLogMessage(DIndexOperationType.DELETE, cdsid));
			if(_writer.deleteIndex(cdsid)) {
				return true;
			}
			String shardName = log.getShardName(cdsid);
			if (_deleteMap.containsKey(shardName))
				_deleteMap.get(shardName).add(cdsid);
			else {
				List<String> cdsids = new ArrayList<String>();
				cdsids.add(cdsid);
				_deleteMap.put(shardName, cdsids);
			}

			if (getDeleteMapSize() > _definition.getDeleteSize()) {
				delete();
			}

			return true;
		}
		return false;
	}

	private int getDeleteMapSize() {
		int num = 0;
		for (Entry<String, List<String>> entry : _deleteMap.entrySet()) {
			num += entry.getValue().size();
		}

		return num;
	}

	/**
	 * Same handover as update(): the whole map goes to _deleteQueue, a new map replaces it, and
	 * the change worker is woken.
	 */
	private synchronized void delete() {
		if (_deleteMap != null && _deleteMap.size() > 0) {

			if (logger.isDebugEnabled()) {
				for (Entry<String, List<String>> entry : _deleteMap.entrySet()) {
					System.out.println("Key: " + entry.getKey() + " Values: " + entry.getValue());
				}
			}

			_deleteQueue.add(_deleteMap);
			_deleteMap = new HashMap<String, List<String>>();
			synchronized (changeLock) {
				changeLock.notifyAll();
			}
		}
	}

	private boolean increaseShardNum() {
		// num is raised before the directory is made and lowered again if the HDFS call fails, so
		// on failure uploads stay in the old sub-shard.
		++num;
		String shardPath = getShardPathOnHDFS();
		try {
			Path path = new Path(shardPath);
			if (!_fs.exists(path)) {
				_fs.mkdirs(new Path(shardPath));
			}
			return true;
		} catch (IOException e) {
			logger.error("create the dir :" + _shardName + num + " on hdfs failed.");
			--num;
			return false;
		}
	}

	class MessageProcessor implements Runnable {
		@Override
		public void run() {
			while (!Thread.interrupted()) {
				try {
					// Only InterruptedException and IOException are caught. An interrupt ends
					// this loop, as does any other exception.
					DIndexMessage message = _messageQueue.take();
					TaskOperation to = message.getOperation();
					String cdsId = message.getCdsId();
					if (to.equals(TaskOperation.DELETE)) {
						delete(cdsId);
					} else {
						// The data must hold '#' followed by a local file path: "x#/tmp/a.txt"
						// gives path "/tmp/a.txt" and title "a.txt".
						String path = message.getDIndexData().split("#")[1];
						MockUnit unit = new MockUnit();
						File file = new File(path);
						unit.setFields(_inputFields);
						String title = file.getName();
						String content = readContent(file);
						unit.setContent(content);
						unit.setTitle(title);
						if (to.equals(TaskOperation.CREATE)) {
							write(unit, cdsId);
						} else {
							update(unit);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private String readContent(File file) {
			try {
				InputStream is = new FileInputStream(file);
				// The buffer is sized by available() and filled by one read; the bytes are decoded
				// with the platform default charset, and null is returned if the file cannot be
				// opened or read.
				byte[] data = new byte[is.available()];
				is.read(data);
				is.close();
				return new String(data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
