package udms.core.log;

/**
 * Provide an exception for simulating operation exception
 */
public class OperationException extends Exception {
    /**
     * The message is always this fixed text, since the class declares no constructor that takes
     * one.
     */
    public String getMessage(){
        return "Operation Exception Simulation.";
    }
}
