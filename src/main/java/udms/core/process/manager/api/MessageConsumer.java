/*
 * Base for consumers that turn one task message into a task history, with an isRunning flag
 * exposed for polling.
 */
package udms.core.process.manager.api;

import udms.core.process.taskproducer.api.TaskHistory;
import udms.core.process.taskproducer.api.TaskMessage;

public abstract class MessageConsumer{

    /**
     * Stays false until a subclass sets it; AnalysisMessageConsumer holds it true for the span of
     * processMessage.
     */
    protected boolean isRunning = false;
    
    /**
     * 处理接收到的消息：执行任务，生成执行历史
     * 
     *@param msg
     *            队列消息
     *@return 任务执行历史
     */
    public abstract TaskHistory processMessage(TaskMessage msg);

    public boolean isRunning()
    {
        return isRunning;
    }
}
