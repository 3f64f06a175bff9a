package lorlara.tresos.hidwiz.api;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.SimpleHandleIdPushOperation;

/**
 * Calculates the handle id for a list of handle ids.
 * 
 * The group-by parameter is an xPath expression; the handle ids are
 * grouped based on the value it yields, evaluated relative to the
 * list entry context.
 */
public class SimpleHandleIdGroupByXPathPushOperation extends SimpleHandleIdPushOperation {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String doGetGroupKey(
            AbstractPushEvent event,
            DCtxt listEntryCtxt,
            String groupByParameter) {
        // The returned value is the group key, so entries whose expression gives equal strings
        // share one group.
        return listEntryCtxt.xpath.getValue(groupByParameter);
    }
}
