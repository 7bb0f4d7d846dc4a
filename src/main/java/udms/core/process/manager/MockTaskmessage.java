/*
 * Task message holding a CDS id, a definition and an operation from the constructor, plus optional
 * inputs; only the id, operation and inputs can be read back, while every other getter returns
 * null, zero or false.
 */
package udms.core.process.manager;

import udms.core.process.model.impl.BaseDefinition;
import udms.core.process.taskproducer.api.TaskMessage;
import udms.core.process.taskproducer.impl.TaskOperation;

/**
 * Mock task message for testing.
 *
 */
public class MockTaskmessage implements TaskMessage {

    private String cdsid;

    private BaseDefinition definition;
    private TaskOperation operation;

    /** Input values, object array */
    private Object[] values;

    public MockTaskmessage(String cdsid, BaseDefinition definition, TaskOperation op) {
        this.cdsid = cdsid;
        this.definition = definition;
        this.operation = op;
    }
    public String getDefinitionId() {
        return null;
    }

    @Override
    public String getCounterId() {
        return null;
    }

    @Override
    public String getCdsId() {
        return cdsid;
    }

    @Override
    public TaskOperation getOperation() {
        return operation;
    }

    @Override
    public long getSequenceNum() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    public String getDIndexData() {
        return null;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    public String getCtsName() {
        return null;
    }

    /**
     * Null until setInput is called; after that it returns the stored copy itself, not another
     * clone.
     */
    @Override
    public Object[] getInputs() {
        return this.values;
    }

    /**
     * Keeps a shallow copy of the array, so later changes to the caller's array do not show up in
     * getInputs, but the elements are shared; a null argument throws NullPointerException.
     */
    public void setInput(Object[] values) {
        this.values = values.clone();
    }

    @Override
    public boolean hasVersion() {
        return false;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getSubscriptionId() {
        return null;
    }

}
