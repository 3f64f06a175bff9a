/*
 * Stand-in for the host tool's API (not the host's code): the host's simple assignment. For each
 * node that listPath selects, its children in order get ids at idPath, counted from 0 within each
 * group; the group is doGetGroupKey of the child (no groupBy parameter: one group).
 */
package lorlara.tresos.guidedconfig.api.pushservice.operations.handleid;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;

import java.util.HashMap;
import java.util.Map;

public class SimpleHandleIdPushOperation extends AbstractHandleIdPushOperation {

    public static class ParameterSet {
        private final String listPath;
        private final String idPath;

        public ParameterSet(String listPath, String idPath) {
            this.listPath = listPath;
            this.idPath = idPath;
        }

        public String getListPath() {
            return listPath;
        }

        public String getIdPath() {
            return idPath;
        }
    }

    /** This stand-in has one parameter set, index 0. */
    protected ParameterSet getParameterSet(int index, AbstractPushEvent event) {
        return new ParameterSet(getParameterValue("listPath"), getParameterValue("idPath"));
    }

    @Override
    public void doInvoke(AbstractPushEvent event) {
        ParameterSet params = getParameterSet(0, event);
        String groupBy = getParameterValue("groupBy");
        for (DCtxt list : getProjectContext(event).getFromSchema(params.getListPath())) {
            Map<String, Long> nextIds = new HashMap<>();
            for (DCtxt entry : list.getChildren()) {
                String groupKey = doGetGroupKey(event, entry, groupBy);
                long id = nextIds.getOrDefault(groupKey, 0L);
                setInt(entry.get(params.getIdPath()), id);
                nextIds.put(groupKey, id + 1);
            }
        }
    }

    /** The value at the relative path groupByParameter; null (one group) without it. */
    protected String doGetGroupKey(AbstractPushEvent event, DCtxt listEntryCtxt, String groupByParameter) {
        return groupByParameter == null ? null : listEntryCtxt.var.getString(groupByParameter);
    }
}
