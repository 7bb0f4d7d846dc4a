package udms.core.process.model.api;

/**
 * 流程模型监听器。
 * <br>监听记录流程模型的位置发生改变，可能新增一个流程模型，删除一个流程模型，更新
 * </br>一个流程模型。
 *
 */
public interface TaskModelListener {
	
	/**
	 * 当流程模型发生改变时，调用该接口通知监听者。
	 * @param event 模型改变事件
	 */
	public void process(TaskModelEvent event);
}
