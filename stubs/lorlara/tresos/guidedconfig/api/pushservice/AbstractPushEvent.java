/*
 * Stand-in for the host tool's API (not the host's code): a push event, which collects the
 * messages that the operations post.
 */
package lorlara.tresos.guidedconfig.api.pushservice;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPushEvent {

    private final List<APIOperationStatus> messages = new ArrayList<>();

    public void addMessage(APIOperationStatus status) {
        messages.add(status);
    }

    public List<APIOperationStatus> getMessages() {
        return messages;
    }
}
