package lorlara.tresos.hidwiz.internal;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus;
import lorlara.tresos.launcher2.api.module.ModuleDescription;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandleIdHelper {

    private HandleIdHelper() {
    }

    public static class AdjacentLayerMatchingInfo {

        // Layer-specific XPath ECUC PDU reference expressions for own and
        // adjacent layer
        public final String m_xPathOwnEcuCPduRefs;
        public final String m_xPathAdjacentEcuCPduRefs;

        // Layer-specific XPath PDU ID expressions for own and adjacent layer
        public final String m_relXPathOwnPduId;
        public final String m_relXPathAdjacentPduId;

        private AdjacentLayerMatchingInfo(String ownEcuCPduRefs, String ownPduId, String adjEcuCPduRefs,
                String adjPduId) {

            m_xPathOwnEcuCPduRefs = ownEcuCPduRefs;
            m_relXPathOwnPduId = ownPduId;
            m_xPathAdjacentEcuCPduRefs = adjEcuCPduRefs;
            m_relXPathAdjacentPduId = adjPduId;
        }

        /**
         * Returns null when any required XPath expression could not be retrieved. Callers must
         * check for null before using the result.
         */
        public static AdjacentLayerMatchingInfo newInstance(String ownModuleType, String adjacentLayerModuleType,
                String layerTypeForXPathFunctionOwnPdus, String apiType, String directionType,
                DCtxt projectDCtxt, boolean forZeroCost) {

            // If the layer enclosing the currently handled (own) PDUs is the
            // lower layer, we need to retrieve the XPath functions for the upper
            // layer (because of the opposite relationship direction) and vice
            // versa.
            String layerTypeForXPathFunctionAdjacentPdus = layerTypeForXPathFunctionOwnPdus.equals(LL) ? UL : LL;

            if (forZeroCost) {
                // In zero-cost mode the XPath functions for both layers
                // refer to the same layer
                layerTypeForXPathFunctionAdjacentPdus = layerTypeForXPathFunctionOwnPdus;
            }

            // XPath expression retrieved from own indicates candidate (own
            // and adjacent) EcuCPduRefs in own layer eligible for
            // HID updates.
            String xPathOwnEcuCPduRefs = projectDCtxt.xpath.getValue(getXPathFunctionString(GET_XPATH_PDU_REF,
                    ownModuleType, layerTypeForXPathFunctionOwnPdus, apiType, directionType,
                    DEFAULT_CONFIG_INDEX));

            // XPath expression retrieved from own indicates how to update
            // handle ID (considering also indirect updates from
            // adjacent layer)
            String relXPathOwnPduId = projectDCtxt.xpath.getValue(getXPathFunctionString(GET_XPATH_PDU_ID,
                    ownModuleType, layerTypeForXPathFunctionOwnPdus, apiType, directionType, null));

            // XPath expression retrieved from adjacent layer indicates candidate
            // EcuCPduRefs in adjacent layer eligible for HID updates.
            String xPathAdjacentEcuCPduRefs = projectDCtxt.xpath.getValue(getXPathFunctionString(GET_XPATH_PDU_REF,
                    adjacentLayerModuleType, layerTypeForXPathFunctionAdjacentPdus,
                    apiType, directionType, DEFAULT_CONFIG_INDEX));

            // Relative XPath expression leading from an adjacent EcuCPduRef
            // to its handle ID
            String relXPathAdjacentPduId = projectDCtxt.xpath.getValue(getXPathFunctionString(GET_XPATH_PDU_ID,
                    adjacentLayerModuleType, layerTypeForXPathFunctionAdjacentPdus,
                    apiType, directionType, null));

            // Stop if anything went wrong

            String[] xPathsToCheck = { xPathOwnEcuCPduRefs, relXPathOwnPduId, xPathAdjacentEcuCPduRefs,
                    relXPathAdjacentPduId };

            // For an upper adjacent layer with If API type and Rx direction,
            // the adjacent PDU ID expression is not required
            if (layerTypeForXPathFunctionAdjacentPdus.equals(UL) // adjacent layer
                                                                 // to set
                                                                 // handle IDs in
                                                                 // is upper
                                                                 // layer
                    && apiType.equals(IF) && directionType.equals(RX)) // and IF
                                                                       // API type +
                                                                       // Rx

            {
                // With an upper adjacent layer, the If API type and the Rx direction, the adjacent
                // PDU ID expression may be null. getAdjacentEcuCNames2Hids accepts a null relative
                // path and then skips every entry.
                xPathsToCheck = new String[] { xPathOwnEcuCPduRefs, relXPathOwnPduId, xPathAdjacentEcuCPduRefs };
            }

            if (!areAllXPathsValid(xPathsToCheck)) {
                // If at least one XPath expression is null, stop further
                // processing because support is not present
                return null;
            }

            return new AdjacentLayerMatchingInfo(xPathOwnEcuCPduRefs, relXPathOwnPduId, xPathAdjacentEcuCPduRefs,
                    relXPathAdjacentPduId);
        }

        /**
         * Fields are joined with "|" in the order own refs, own ID, adjacent refs, adjacent ID. A
         * missing adjacent ID prints as "null".
         */
        public String toString() {
            return m_xPathOwnEcuCPduRefs + "|" + m_relXPathOwnPduId + "|" + m_xPathAdjacentEcuCPduRefs + "|"
                    + m_relXPathAdjacentPduId;
        }
    }

    // layer types supported by the asc XPath functions
    public static final String UL = "ForUpperLayer";
    public static final String LL = "ForLowerLayer";
    /**
     * Order is UL then LL.
     */
    public static final String[] LAYER_TYPES = { UL, LL };

    // API types supported by the asc XPath functions
    public static final String IF = "If";
    public static final String TP = "Tp";
    public static final String[] API_TYPES = { IF, TP };

    // Direction types supported by the asc XPath functions
    public static final String RX = "Rx";
    public static final String TX = "Tx";

    // XPath evaluates to TRUE string
    public static final String XPATH_TRUE = "true";

    // XPath does not evaluate to TRUE
    public static final String XPATH_FALSE = "false";

    // Prefix for Asc XPath functions
    public static final String XPATH_FUNCTION_PREFIX = "asc";

    // XPath function names for expressions returning XPath expressions for
    // PDUs and handle IDs
    public static final String GET_XPATH_PDU_REF = "getXPathPduRef";
    public static final String GET_XPATH_PDU_ID = "getXPathPduId";

    /**
     * Passed as the config index argument for PDU reference lookups. PDU ID lookups pass no index.
     */
    public static final Long DEFAULT_CONFIG_INDEX = Long.valueOf(1L);

    private static boolean areAllXPathsValid(String[] xPaths) {
        // iterate over all XPaths and stop immediately when an invalid one is
        // found
        for (String xPath : xPaths) {
            if (xPath == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a call to an asc XPath function with string arguments in the fixed order layer,
     * module, API, direction. A non-null config index is appended unquoted, e.g.
     * getXPathFunctionString(GET_XPATH_PDU_REF, "M", UL, IF, RX, 1L) gives
     * asc:getXPathPduRef("ForUpperLayer", "M", "If", "Rx", 1).
     */
    public static String getXPathFunctionString(String xPathFunctionName, String moduleType, String layerType,
            String apiType, String directionType, Long configIndex) {
        // Without a config index only the closing quote of the direction argument is added.
        String paramsToAdd = "\"";

        // if a config index is provided, append it as additional argument
        if (configIndex != null) {
            paramsToAdd = "\", " + configIndex.toString();
        }

        StringBuilder ascFunctionString = new StringBuilder();
        ascFunctionString.append(XPATH_FUNCTION_PREFIX).append(":").append(xPathFunctionName).append("(\"")
                .append(layerType).append("\", \"").append(moduleType).append("\", \"").append(apiType).append("\", \"")
                .append(directionType).append(paramsToAdd).append(")");

        return ascFunctionString.toString();
    }

    /**
     * Groups own handle ID contexts by the name of the referenced ECUC PDU. Several own references
     * to the same PDU share one insertion-ordered set, which keeps a single entry per handle ID
     * context.
     */
    public static LinkedHashMap<String, Set<DCtxt>> getEcuCPduName2OwnHidDCtxtSetMap(DCtxt projectDCtxt,
            String xPathOwnEcuCPduRefs, String relXPathOwnPduId, AbstractPushEvent event) {

        List<DCtxt> ownEcuCPduRefDCtxts = projectDCtxt.xpath.getAll(xPathOwnEcuCPduRefs);

        LinkedHashMap<String, Set<DCtxt>> ret = new LinkedHashMap<String, Set<DCtxt>>();

        for (DCtxt ownEcuCRef : ownEcuCPduRefDCtxts) {
            // Invalid references are reported and skipped. References whose handle ID path
            // resolves to nothing are skipped without a message.
            if (!ownEcuCRef.ref.isValidRef()) {
                event.addMessage(HandleIdWizardExtOperationStatus.ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU(ownEcuCRef.getPath()));
            } else {
                // set node discovery to allow access even disabled nodes
                ownEcuCRef.opt.setExistingNodesOnly(false);

                DCtxt ecuCPdu = ownEcuCRef.ref.getRef();
                DCtxt ownHidDCtxt = ownEcuCRef.xpath.get(relXPathOwnPduId);

                if (ownHidDCtxt != null) {
                    Set<DCtxt> valueSet = null;

                    // The key is only the PDU short name, so PDUs with the same name in different
                    // packages fall into one entry.
                    String key = ecuCPdu.getName();

                    if (ret.containsKey(key)) {
                        valueSet = ret.get(key);
                    } else {
                        valueSet = new LinkedHashSet<DCtxt>();
                        ret.put(key, valueSet);
                    }

                    valueSet.add(ownHidDCtxt);
                }
            }
        }

        return ret;
    }

    /**
     * Maps the adjacent ECUC PDU name to its handle ID in insertion order, or to null if that
     * handle ID is disabled.
     */
    public static LinkedHashMap<String, Long> getAdjacentEcuCNames2Hids(String xPathAdjacentEcuCPduRefs,
            String relXPathAdjacentPduId, DCtxt projectDCtxt, AbstractPushEvent event) {

        LinkedHashMap<String, Long> ret = new LinkedHashMap<String, Long>();

        List<DCtxt> adjacentEcuCPduRefDCtxts = projectDCtxt.xpath.getAll(xPathAdjacentEcuCPduRefs);
        for (DCtxt adjacentEcuCPduRefDCtxt : adjacentEcuCPduRefDCtxts) {
            // obtain the parent container
            DCtxt parentContainer = adjacentEcuCPduRefDCtxt.getParent();

            // skip disabled containers and invalid ECUC PDU references
            if (!parentContainer.ctr.isEnabled() || !adjacentEcuCPduRefDCtxt.ref.isValidRef()) {
                // issue trace
                event.addMessage(HandleIdWizardExtOperationStatus.COULD_NOT_RETRIEVE_HANDLE_ID(adjacentEcuCPduRefDCtxt.getPath()));
            } else {
                // set node discovery to allow access even disabled nodes
                adjacentEcuCPduRefDCtxt.opt.setExistingNodesOnly(false);

                DCtxt ecuCPdu = adjacentEcuCPduRefDCtxt.ref.getRef();

                // obtain the associated handle ID, if provided at all
                DCtxt handleIdDCtxt = relXPathAdjacentPduId == null ? null : adjacentEcuCPduRefDCtxt.xpath.get(relXPathAdjacentPduId);

                // Only entries with an integer and valid handle ID value get a map key; an entry
                // without a readable handle ID produces no message and no key.
                if (handleIdDCtxt == null || !handleIdDCtxt.var.isInt() || !handleIdDCtxt.var.isValid()) {
                    // if no handle ID is contained at all, we skip the
                    // current entry. The same applies if the handle ID value
                    // cannot be determined.
                    continue;
                }

                Long handleId = handleIdDCtxt.var.getInt();
                String ecuCPduName = ecuCPdu.getName();

                // post messages in case of multiple occurrences of same
                // ECUC PDU reference
                if (ret.containsKey(ecuCPduName)) {
                    // check for contradictory values
                    if (!handleId.equals(ret.get(ecuCPduName))) {
                        event.addMessage(HandleIdWizardExtOperationStatus.ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID(ecuCPduName,
                                adjacentEcuCPduRefDCtxt.getPath()));
                    }
                    // skip the rest in any case
                    continue;
                } else {
                    // in case the handle ID exists, but is disabled, we note
                    // the disable
                    if (!handleIdDCtxt.var.isEnabled()) {
                        // mark as disabled
                        ret.put(ecuCPduName, null);
                    } else {
                        // store the handle ID value
                        ret.put(ecuCPduName, handleId);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Copies adjacent handle IDs onto every own handle ID whose ECUC PDU has the same name. Both
     * maps and configuredHandleIds are modified as side effects.
     */
    public static void copyAdjacentHandleIds(String adjacentLayerModuleType,
            LinkedHashMap<String, Long> adjacentEcuCNames2Hids,
            LinkedHashMap<String, Set<DCtxt>> ecuCPduNames2OwnHidDCtxts, AbstractPushEvent event,
            LinkedHashSet<DCtxt> configuredHandleIds) {

        for (Map.Entry<String, Set<DCtxt>> ownEcuCName2HidDCtxtEntry : ecuCPduNames2OwnHidDCtxts.entrySet()) {
            // In case an adjacent ECUC PDU exists matching the own one, get
            // their HIDs
            if (adjacentEcuCNames2Hids.containsKey(ownEcuCName2HidDCtxtEntry.getKey())) {
                // This may be null, meaning the adjacent handle ID is disabled; the own handle ID
                // is then disabled instead of set.
                Long adjacentHandleId = adjacentEcuCNames2Hids.get(ownEcuCName2HidDCtxtEntry.getKey());

                for (DCtxt ownHandleIdDCtxt : ownEcuCName2HidDCtxtEntry.getValue()) {
                    // catch case when copying handle IDs to the same
                    // element multiple times
                    if (configuredHandleIds.contains(ownHandleIdDCtxt)) {
                        // ...post appropriate message
                        if (adjacentHandleId == null) {
                            event.addMessage(
                                    HandleIdWizardExtOperationStatus.ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE(ownHandleIdDCtxt.getPath()));
                        } else {
                            event.addMessage(HandleIdWizardExtOperationStatus.ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES(
                                    ownHandleIdDCtxt.getPath(), adjacentHandleId.toString()));
                        }
                    } else {
                        // On missing adjacent handle ID value, disable the own
                        // handle ID, otherwise copy value
                        if (adjacentHandleId == null) {
                            ownHandleIdDCtxt.var.setEnable(false);
                        } else {
                            ownHandleIdDCtxt.var.setInt(adjacentHandleId.longValue());
                        }
                        configuredHandleIds.add(ownHandleIdDCtxt);
                    }
                }

                // Remove from map, as we are done handling this element
                adjacentEcuCNames2Hids.remove(ownEcuCName2HidDCtxtEntry.getKey());
            }
        }

        // Issue warnings for all remaining adjacent ECUC PDU names
        for (String ecuCPduName : adjacentEcuCNames2Hids.keySet()) {
            event.addMessage(
                    HandleIdWizardExtOperationStatus.ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND(ecuCPduName, adjacentLayerModuleType));
        }
    }

    /**
     * Returns the type of the first module description whose ID matches exactly, or null if none
     * matches.
     */
    public static String getModuleTypeFromModuleId(String moduleId, ECUConfigContext ecuCfgCtxt) {
        // retrieve all contributing modules and identify the one of the
        // corresponding type
        String moduleType = null;

        List<ModuleDescription> moduleDescs = ecuCfgCtxt.getModuleDescriptions();
        for (ModuleDescription modDesc : moduleDescs) {
            if (modDesc.getId().equals(moduleId)) {
                moduleType = modDesc.getType();
                break;
            }
        }

        return moduleType;
    }

    /**
     * A null or empty parameter falls back to the default. An error message is posted only when
     * the default is also null, in which case null is returned.
     */
    public static String getPushOperationParam(AbstractPushEvent event, String pushOpId, String param,
            String paramName, String defaultValue) {
        String parameterValue = param;

        // if we don't have a specified parameter, fall back either
        // to the default or report an error
        if (parameterValue == null || parameterValue.length() == 0) {
            parameterValue = defaultValue;

            if (defaultValue == null) {
                // have no default -> report an error
                event.addMessage(HandleIdWizardExtOperationStatus.PUSHOPERATION_PARAMETER_NOT_SET(pushOpId, paramName));
            }
        }

        return parameterValue;
    }

    /**
     * Returns null for a null schema path or when nothing matches. When several configurations
     * match, only the first one is used.
     */
    public static DCtxt getFirstModuleConfigOfSchemaPath(DCtxt projectContext, String schemaPath) {
        DCtxt ret = null;

        // we can only retrieve values in case the schema path
        // provided was valid in the first place
        if (schemaPath != null) {

            List<DCtxt> configs = projectContext.getFromSchema(schemaPath);

            if (configs != null && configs.size() > 0) {
                ret = configs.get(0);
            }
        }

        return ret;
    }
}
