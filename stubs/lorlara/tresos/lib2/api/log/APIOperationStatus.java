/*
 * Stand-in for the host tool's API (not the host's code): a message posted by an operation. Its
 * text is the entry for its code in the bundle registered under getResourceBundleName(),
 * formatted with its arguments.
 */
package lorlara.tresos.lib2.api.log;

import lorlara.tresos.lib2.util.ResourceHandler;

import java.text.MessageFormat;
import java.util.Date;

public abstract class APIOperationStatus {

    private final String code;
    private final int severity;
    private final Object[] arguments;
    private final boolean userDefined;
    private final Date timestamp;

    protected APIOperationStatus(String code, int severity, Object[] arguments, boolean userDefined) {
        this(code, severity, arguments, userDefined, new Date());
    }

    protected APIOperationStatus(String code, int severity, Object[] arguments, boolean userDefined, Date timestamp) {
        this.code = code;
        this.severity = severity;
        this.arguments = arguments;
        this.userDefined = userDefined;
        this.timestamp = timestamp;
    }

    public abstract String getResourceBundleName();

    public String getCode() {
        return code;
    }

    /** 1 info, 2 warning, 4 error. */
    public int getSeverity() {
        return severity;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public String getMessage() {
        return MessageFormat.format(ResourceHandler.getResourceBundle(getResourceBundleName()).getString(code), arguments);
    }
}
