/*
 * Exception reporting that a write-ahead log step failed for one row; the message embeds the row
 * key given to the constructor.
 */
package udms.core.log.exception;

public class MyWALFailedException extends LogException{
    private String row;
    public MyWALFailedException(String rowkey){
        row = rowkey;
    }
    @Override
    public String getMessage(){
        String msg = new StringBuilder("WriteAheadLog at <").
                append(row).
                append("> failed.").
                toString();
        return msg;
    }
}
