/*
 * Logging entry point with a severity level; addLine returns at once, so messages are discarded.
 */
package mrm.marco.cariotbridgemqtt;

public class LogMessages {


    public enum Level {
        INFO,
        VERBOSE,
        ERROR
    }


    public static void addLine( Level level, String tag, String message) {
        return;
    }
}
