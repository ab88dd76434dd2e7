/*
 * Binds a tag to android.util.Log. info with report set to true also passes the line to
 * ErrorReporter, so the line shows twice: at info under this tag and at error under
 * ErrorReporter's tag.
 */
package logging;

import account.ErrorReporter;

import android.util.Log;

public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String name) {
        // Returns a new instance on every call, and nothing is cached.
        return new Logger(name);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    // A reported line also goes to the error log.
    public void info(boolean report, String msg) {
        info(msg);
        if (report) {
            ErrorReporter.report(msg);
        }
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
