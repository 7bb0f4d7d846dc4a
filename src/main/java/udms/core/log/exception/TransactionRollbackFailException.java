/*
 * Exception with a fixed message for a failed rollback that recovery will follow.
 */
package udms.core.log.exception;

public class TransactionRollbackFailException extends LogException {
    @Override
    public String getMessage(){
        String msg = "Fail to rollback a transaction, and automatic recovery will occur.";
        return msg;
    }
}
