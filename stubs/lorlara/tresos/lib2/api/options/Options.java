/*
 * Stand-in for the host tool's API (not the host's code): global options.
 */
package lorlara.tresos.lib2.api.options;

public final class Options {

    private static boolean logErrors;

    private Options() {
    }

    public static boolean getLogErrors() {
        return logErrors;
    }

    public static void setLogErrors(boolean logErrors) {
        Options.logErrors = logErrors;
    }
}
