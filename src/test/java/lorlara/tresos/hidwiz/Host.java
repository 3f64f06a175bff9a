package lorlara.tresos.hidwiz;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.AbstractHandleIdPushOperation;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Does the host's part in the tests, as the Runner does: loads a project (an EcuC with the PDUs
 * /EcuC/P/A to E, and the given modules), runs one operation on it and keeps the event.
 */
final class Host {

    private static final String ECUC = "<EcuC id='EcuC' type='EcuC' release='4.2.2'><P><A/><B/><C/><D/><E/></P></EcuC>";

    final DCtxt project;
    final HandleIdEvent event;

    private Host(ECUConfigContext ecc) {
        project = ecc.getProjectContext();
        event = new HandleIdEvent(ecc);
    }

    /** Parameters are given as name=value. */
    static Host run(String modules, AbstractHandleIdPushOperation operation, String... parameters) throws Exception {
        ECUConfigContext ecc = ECUConfigContext.load(new ByteArrayInputStream(
                ("<Project>" + ECUC + modules + "</Project>").getBytes(StandardCharsets.UTF_8)));
        Map<String, String> params = new HashMap<>();
        for (String parameter : parameters) {
            String[] nameValue = parameter.split("=", 2);
            params.put(nameValue[0], nameValue[1]);
        }
        operation.init(operation.getClass().getSimpleName(), params);
        Host host = new Host(ecc);
        operation.doInvoke(host.event);
        return host;
    }

    /** The string value of an XPath on the project, null where it is empty. */
    String at(String xpath) {
        return project.xpath.getValue(xpath);
    }

    List<String> codes() {
        return event.getMessages().stream().map(APIOperationStatus::getCode).collect(Collectors.toList());
    }
}
