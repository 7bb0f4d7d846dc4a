package udms.core.process.model.exception;

/************************************************************
 * udms.core.process.model.exception.AnalysisDefinitionNoFoundException is thrown
 * when there is no found specific analysis definition 
 *
 ***********************************************************/

public class AnalysisDefinitionNoFoundException extends Exception {


}
