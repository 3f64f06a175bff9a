package lorlara.tresos.hidwiz;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.AbstractHandleIdPushOperation;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.launcher2.Runner;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Does the host's part in the tests through the Runner: loads a project (an EcuC with the PDUs
 * /EcuC/P/A to E, and the given modules), runs one operation on it and keeps the event.
 */
final class Host {

    /**
     * Every fixture refers to these PDUs as /EcuC/P/A to E, and a reference to any other PDU does
     * not resolve.
     */
    private static final String ECUC = "<EcuC id='EcuC' type='EcuC' release='4.2.2'><P><A/><B/><C/><D/><E/></P></EcuC>";

    final DCtxt project;
    final HandleIdEvent event;

    private Host(ECUConfigContext ecc, HandleIdEvent event) {
        project = ecc.getProjectContext();
        this.event = event;
    }

    /** Parameters are given as name=value. */
    static Host run(String modules, AbstractHandleIdPushOperation operation, String... parameters) throws Exception {
        // Function declarations given in modules become children of Project, where asc: calls look
        // them up.
        ECUConfigContext ecc = ECUConfigContext.load(new ByteArrayInputStream(
                ("<Project>" + ECUC + modules + "</Project>").getBytes(StandardCharsets.UTF_8)));
        return new Host(ecc, Runner.run(ecc, operation, parameters));
    }

    /** The string value of an XPath on the project, null where it is empty. */
    String at(String xpath) {
        // Null covers both a missing node and an empty value, so assertNull cannot tell them
        // apart.
        return project.xpath.getValue(xpath);
    }

    List<String> codes() {
        // The codes come in the order the operation reported them.
        return event.getMessages().stream().map(APIOperationStatus::getCode).collect(Collectors.toList());
    }
}
