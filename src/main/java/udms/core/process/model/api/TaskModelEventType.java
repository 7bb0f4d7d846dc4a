package udms.core.process.model.api;

/**
 * 流程模型事件类型。
 *
 */
public enum TaskModelEventType {
    
    /**
     * 添加流程模型
     */
    ADD,
    
    /**
     * 更新流程模型
     */
    UPDATE,
    
    /**
     * 删除流程模型
     */
    DELETE
}
