/*
 * Holds the execution record of one task. The constructor fixes the production time and definition
 * id, and a later call to setSuccessData or setFailedData fills in the start, end, address and
 * outcome. Each of those setters overwrites the outcome fields, so the last one called decides
 * isSuccessful; setSuccessData does not clear a failure description left by an earlier
 * setFailedData. getIdentifer returns sqNr or, when it is null, the production time as text, and
 * toBytes serializes the whole object through ObjectUtils.
 */
package udms.core.process.taskproducer.impl;

import java.io.Serializable;

import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.utils.ObjectUtils;

/**
 * 记录单个任务的执行细节的类。细节包括开始时间，
 * 结束时间（如果成功），执行主机地址，定义ID，失败描述（如果失败）
 */
@SuppressWarnings("WeakerAccess")
public class TaskHistoryImpl implements  TaskHistory,  Serializable {

    /**
     * Part of the serialized form that toBytes produces; changing it stops standard
     * deserialization from reading bytes written before the change.
     */
    private static final long serialVersionUID = 7219417573441346920L;

    /**
     * 指示此任务是成功还是失败
     */
    private boolean isSucessful;
    /**
     * 任务的生成时间
     */
    private long produceTime;

    /**
     * 任务实际运行的时间
     */
    private long startTime;

    /**
     * 任务结束的时间
     */
    private long endTime;
    /**
     * 如果失败的原因的描述
     */
    private String failedDescription;
    /**
     * 任务执行的结束地址
     */
    private String address;
    /**
     * 任务所属定义的ID
     */
    private String subscriptionId;
    /**
     * Optional identifier; while it is null, getIdentifer falls back to produceTime.
     */
    private String sqNr;
    /**
     * 此历史记录是否有版本
     */
    private boolean hasVersion;

    public TaskHistoryImpl( long timestamp,  String subscriptionId) {
        this.produceTime = timestamp;
        this.subscriptionId = subscriptionId;
    }

    public void setDefinitionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public void setSuccessData(final long startTime, final long endTime, final String endAddress, final boolean hasVersion) {
        this.isSucessful = true;
        this.startTime = startTime;
        this.endTime = endTime;
        this.address = endAddress;
        this.hasVersion = hasVersion;
    }

    @Override
    public void setFailedData( final long startTime, final String endAddress,  final String failedDescription) {
        this.isSucessful = false;
        this.hasVersion = false;
        this.startTime = startTime;
        // A failed run records no separate end time, so end equals start and the recorded duration
        // is zero.
        this.endTime = startTime;
        this.address = endAddress;
        this.failedDescription = failedDescription;
    }

    /**
     *
     * @return the task definition id
     */
    @Override
    public String getDefinitionId() {
        return this.subscriptionId;
    }

    @Override
    public long getEndDate() {
        return this.endTime;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     *
     * @return the produced date.
     */
    @Override
    public long getProduceDate() {
        return this.produceTime;
    }
    @Override
    public long getStartDate() {
        return this.startTime;
    }
    @Override
    public String getFailedDescription() {
        return this.failedDescription;
    }
    @Override
    public boolean isSuccessful() {
        return this.isSucessful;
    }

    /**
     * 返回sqNr作为唯一标识；如果没有sqNr，则使用任务的生成时间。
     *
     * @return the identifer
     */
    @Override
    public String getIdentifer() {
        // Example: produceTime 1234 with no sqNr gives "1234".
        String id = (this.sqNr == null) ? String.valueOf(this.produceTime) : this.sqNr;
        return id;
    }

    /**
     * @return 作为一个字节对象的当前实例
     *
     */
    @Override
    public byte[] toBytes() {
        return ObjectUtils.objectToByte(this);
    }

    @Override
    public boolean hasVersion() {
        return hasVersion;
    }
}
