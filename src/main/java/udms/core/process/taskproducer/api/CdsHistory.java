package udms.core.process.taskproducer.api;

/**
* description : metadata for each cdsid
*/
public interface CdsHistory {

}
