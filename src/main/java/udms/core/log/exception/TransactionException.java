/*
 * Exception carrying the id of a transaction that has not finished; callers read the id through
 * its getter, and the message embeds it.
 */
package udms.core.log.exception;

public class TransactionException extends LogException {
    private String transactionId;
    
    public String getTransactionId() {
        return transactionId;
    }

    public TransactionException(String transactionId){
        this.transactionId = transactionId;
    }
    
    @Override
    public String getMessage(){
        String msg = new StringBuilder("Transaction <").
                append(transactionId).
                append("> is not finished.").
                toString();
        return msg;
    }
}
