/*
 * Stand-in for the host tool (not the host's code): does the host's part for one push operation.
 * Usage: Runner PROJECT.xml OPERATION_CLASS [name=value ...]
 * Loads the project, creates the operation, hands it its id (the class's simple name) and the
 * parameters, calls doInvoke with a HandleIdEvent, prints each message on stderr and writes the
 * changed project to stdout.
 */
package lorlara.tresos.launcher2;

import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.AbstractHandleIdPushOperation;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner PROJECT.xml OPERATION_CLASS [name=value ...]");
            System.exit(2);
        }
        ECUConfigContext ecc;
        try (InputStream in = new FileInputStream(args[0])) {
            ecc = ECUConfigContext.load(in);
        }
        AbstractHandleIdPushOperation operation = (AbstractHandleIdPushOperation)
                Class.forName(args[1]).getDeclaredConstructor().newInstance();
        HandleIdEvent event = run(ecc, operation, Arrays.copyOfRange(args, 2, args.length));
        for (APIOperationStatus status : event.getMessages()) {
            System.err.println(severityName(status.getSeverity()) + " " + status.getCode() + ": " + status.getMessage());
        }
        ecc.write(System.out);
    }

    /** Hands the operation its id and the name=value parameters, and invokes it on the project. */
    public static HandleIdEvent run(ECUConfigContext ecc, AbstractHandleIdPushOperation operation, String... parameters) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String parameter : parameters) {
            int eq = parameter.indexOf('=');
            params.put(parameter.substring(0, eq), parameter.substring(eq + 1));
        }
        operation.init(operation.getClass().getSimpleName(), params);
        HandleIdEvent event = new HandleIdEvent(ecc);
        operation.doInvoke(event);
        return event;
    }

    private static String severityName(int severity) {
        switch (severity) {
            case 1: return "INFO";
            case 2: return "WARNING";
            case 4: return "ERROR";
            default: return "SEVERITY " + severity;
        }
    }
}
