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
        Class<?> operationClass = Class.forName(args[1]);
        AbstractHandleIdPushOperation operation =
                (AbstractHandleIdPushOperation) operationClass.getDeclaredConstructor().newInstance();
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        operation.init(operationClass.getSimpleName(), parameters);
        HandleIdEvent event = new HandleIdEvent(ecc);
        operation.doInvoke(event);
        for (APIOperationStatus status : event.getMessages()) {
            System.err.println(severityName(status.getSeverity()) + " " + status.getCode() + ": " + status.getMessage());
        }
        ecc.write(System.out);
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
