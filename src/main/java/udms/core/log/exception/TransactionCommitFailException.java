/*
 * Exception with a fixed message for a failed commit that recovery will follow.
 */
package udms.core.log.exception;

public class TransactionCommitFailException extends LogException {
    @Override
    public String getMessage(){
        String msg = "Fail to commit a transaction, and automatic recovery will occur.";
        return msg;
    }
}
