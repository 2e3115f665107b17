/*
 * Logging entry point; log has an empty body, so calls do nothing.
 */
package android.taxi.log;

public class Logger {
    public static void log(String text) {
    }
}
