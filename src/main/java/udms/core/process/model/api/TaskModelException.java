package udms.core.process.model.api;

/**
 * 任务模型异常类
 */
public class TaskModelException extends Exception {

	/**
	 * 初始化任务模型异常
	 */
    public TaskModelException() {
        super();
    }

    /**
     * 通过消息和原因构造的任务模型异常
     * @param message 异常消息
     * @param cause 异常原因
     */
    public TaskModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 通过消息构造的任务模型异常
     * @param message 异常消息
     */
    public TaskModelException(String message) {
        super(message);
    }
    
    /**
	 * 通过错误构造的任务模型异常
     * @param cause 异常原因
     */
    public TaskModelException(Throwable cause) {
        // When the cause is not null, the message becomes cause.toString(), as with
        // Exception(Throwable).
        super(cause);
    }
}
