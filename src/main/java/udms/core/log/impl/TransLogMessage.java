package udms.core.log.impl;

import java.io.Serializable;

/**
 * 事务日志信息类
 * 
 */
public class TransLogMessage implements Serializable {

	/**
	 * Messages are stored as bytes, so this value must stay fixed for stored entries to be read
	 * back.
	 */
	private static final long serialVersionUID = -6704789587612122259L;// 信息标识符
	private OperationType logTpye;// 对象表示的事务日志的类型(有三种CREATE UPDATE DELETE)
	/**
	 * This holds the id returned by OperationLog.writeOldValue. Rollback derives the rowkey from
	 * it.
	 */
	private byte[] oldValueId;// 对象表示的事务日志所对应的操作地id

	/**
	 * 构造方法
	 * 
	 * @param logType
	 *            初始化事务日志的类型
	 * @param oldValueId
	 *            初始化事务日志对应操作记录地id
	 */
	public TransLogMessage(OperationType logType, byte[] oldValueId) {
		this.logTpye = logType;
		this.oldValueId = oldValueId;
	}

	/**
	 * 获取该对象所表示事务日志的日志类型
	 * 
	 * @return 事务日志的类型
	 */
	public OperationType getLogType() {
		return logTpye;
	}

	/**
	 * 获取该对象所表示事务日志对应操作的原始值日志的id
	 * 
	 * @return 原始值存储地id
	 */
	public byte[] getOldValueId() {
		return oldValueId;
	}
}
