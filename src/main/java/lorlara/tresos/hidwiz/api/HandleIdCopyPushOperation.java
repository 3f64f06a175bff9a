package lorlara.tresos.hidwiz.api;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;

import java.util.List;

/**
 * This Service copies the handle id values from a block to the given target. It is not assigning
 * an incremented handle id but using the handle id value from a given source.
 * 
 */
public class HandleIdCopyPushOperation extends AbstractHidWizHandleIdPushOperation {

    /**
     * Holds the input parameters of the current handleid push operation configuration
     * 
     */
    private static class HandleIdParameters {
        public final String listPath;
        public final String handleIdPath;
        public final String referencePath;
        public final String sourceHandleIdPath;

        public HandleIdParameters(String listPath, String handleIdPath,
                String referencePath, String sourceHandleIdPath) {
            this.listPath = listPath;
            this.handleIdPath = handleIdPath;
            this.referencePath = referencePath;
            this.sourceHandleIdPath = sourceHandleIdPath;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doExecute(HandleIdEvent event) {

        HandleIdParameters params = getParameters();

        // Nothing is written when one of the required paths is missing, because getParameters then
        // returns null.
        if (params != null) {
            DCtxt projectDctxt = getProjectContext(event);
            List<DCtxt> listCtxts = projectDctxt.getFromSchema(params.listPath);
            if (listCtxts != null) {
                for (DCtxt ctxt : listCtxts) {

                    DCtxt handleId = ctxt.get(params.handleIdPath);
                    // With no reference path the source id is read from the same list entry as the
                    // target; otherwise the reference is followed to its target container.
                    DCtxt srcHandleIdCtr =
                            params.referencePath != null ? ctxt.get(params.referencePath).ref.getRef()
                                    : ctxt;

                    // A reference that resolves to nothing leaves this entry's handle id
                    // untouched.
                    if (srcHandleIdCtr != null) {

                        DCtxt srcHandleId = srcHandleIdCtr.get(params.sourceHandleIdPath);

                        // Both the target and the source must exist and be enabled, so the copy
                        // never writes into a disabled parameter or reads from one.
                        if (isHandleIdExistingAndEnabled(handleId)
                                && isHandleIdExistingAndEnabled(srcHandleId)) {

                            copyHandleIdValue(srcHandleId, handleId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Return true if the parameter exists and is enabled.
     * 
     * @param param contxt to check
     * @return true if the parameter exists and is enabled. false otherwise.
     */
    private boolean isHandleIdExistingAndEnabled(DCtxt param) {
        return param.var.isExisting() && param.var.isEnabled();
    }

    /**
     * Copies the handle id from the source handle id.
     * 
     * @param sourceHandleId ctxt to copy the handle id from
     * @param targetHandleId ctxt to copy the handle id to
     */
    private void copyHandleIdValue(DCtxt sourceHandleId, DCtxt targetHandleId) {

        // A source value that does not parse as a long, such as an empty or non-numeric string,
        // leaves the target unchanged instead of failing the whole run.
        Long srcHandleId;
        try {
            srcHandleId = Long.parseLong(sourceHandleId.var.getString());
        } catch (NumberFormatException e) {
            srcHandleId = null;
        }

        if (srcHandleId != null) {
            targetHandleId.var.setInt(srcHandleId);
        }
    }

    /**
     * Returns the relevant input parameters of this service.
     * 
     * @return parameters used in this service
     */
    private HandleIdParameters getParameters() {

        HandleIdParameters ret = null;

        String listPath = getParameterValue("listPath");
        String handleIdPath = getParameterValue("idPath");
        // The reference path is optional and may stay null; the other three paths are required.
        String sourceIdRefPath = getParameterValue("sourceIdRefPath");
        String sourceHandleIdPath = getParameterValue("sourceIdPath");

        // If any required path is missing there are no parameters, and doExecute then does
        // nothing.
        if (listPath != null && handleIdPath != null && sourceHandleIdPath != null) {
            ret = new HandleIdParameters(listPath, handleIdPath, sourceIdRefPath, sourceHandleIdPath);
        }
        return ret;
    }

}
