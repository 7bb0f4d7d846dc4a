/*
 * Host quirk launcher, not project logic: HBase 0.94's ClassSize rejects Java 17's version string,
 * so this sets the system property java.version to 1.8.0 before any HBase class loads and then
 * calls the main method of the class named by the first argument with the remaining arguments.
 * Run in source-file mode: java -cp <classpath> stubs/JavaVersionLauncher.java <main class> [args...]
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class JavaVersionLauncher {

    public static void main(String[] args) throws Throwable {
        System.setProperty("java.version", "1.8.0");
        Class<?> mainClass = Class.forName(args[0], true, ClassLoader.getSystemClassLoader());
        Method main = mainClass.getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
