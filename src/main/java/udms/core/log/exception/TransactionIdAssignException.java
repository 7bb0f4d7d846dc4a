/*
 * Exception with a fixed message for a failure while assigning a transaction id.
 */
package udms.core.log.exception;

public class TransactionIdAssignException extends LogException{
    public TransactionIdAssignException(){
        
    }
    
    @Override
    public String getMessage(){
        String msg = "Error when assigning transaction Id.";
        return msg;
    }
}
