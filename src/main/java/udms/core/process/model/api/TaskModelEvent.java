/*
 * Carries one change notice to listeners: an add, update or delete event type, the definition ID
 * and the CTS name. Events are equal when their type and definition ID match, so two events that
 * differ only in CTS name compare equal and hash alike.
 */
package udms.core.process.model.api;

/**
 * 过程模型事件类，包含索引定义名称和过程事件类型。
 *
 */
public class TaskModelEvent {
    private TaskModelEventType type;
    private String definitionId;
    private String ctsName;
    
    /**
     * 初始化过程模型事件。
     * @param processEventType 过程事件类型
     * @param definitionName 索引定义名称
     * @param ctsName CTS名称
     */
    public TaskModelEvent(TaskModelEventType processEventType, String definitionName, String ctsName) {
        // Stores the arguments without checking them, but hashCode and equals later require type
        // and definitionId to be non-null.
        super();
        this.type = processEventType;
        this.definitionId = definitionName;
        this.ctsName = ctsName;
    }
    
    public String getCTSName(){
    	return this.ctsName;
    }
    
    /**
     * 获取索引定义的名称. 
     * @return 索引定义名称
     */
    public String getName() {
        return definitionId;
    }
    
    /**
     * 获取过程事件的类型。
     * @return 过程事件类型
     */
    public TaskModelEventType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // ctsName is left out, in line with equals; a null type or definitionId throws
        // NullPointerException here.
        result = prime * result + type.hashCode();
        result = prime * result + definitionId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object arg0) {
        if (this == arg0)
            return true;
        if (arg0 == null)
            return false;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // TaskModelEvent.
        if (getClass() != arg0.getClass())
            return false;
        TaskModelEvent other = (TaskModelEvent) arg0;
        // type is compared by identity because it is an enum, while the ID is compared by content.
        if (other.type != this.type || !other.definitionId.equals(this.definitionId)) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Process model event [type = ");
        sb.append(type);
        // The definition ID appears under the label "index", and the CTS name is not printed.
        sb.append(", index = ");
        sb.append(definitionId);
        sb.append("]");
        return sb.toString();
    }
}
