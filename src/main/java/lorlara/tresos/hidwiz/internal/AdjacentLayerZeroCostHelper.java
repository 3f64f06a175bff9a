/*
 * Extends handle ID configuration to zero-cost adjacent modules. For each API type and layer type,
 * it evaluates an XPath function on the project to find an adjacent module type. For every type
 * found, it records a mandatory and an optional matching info. performZeroCostExtension then feeds
 * both infos of each entry to HandleIdHelper. HandleIdHelper builds two maps, adjacent EcuC names
 * to handle IDs and own EcuC PDU names to handle ID contexts, and copies values across. All copies
 * share one set of configured handle ID contexts.
 */
package lorlara.tresos.hidwiz.internal;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class AdjacentLayerZeroCostHelper {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private AdjacentLayerZeroCostHelper() {
        super();
    }

    /**
     * Holds the mandatory and optional matching info for one adjacent module type, along with two
     * flags derived in addZeroCostHidInfo.
     */
    public static class ZeroCostHidInfo {
        public final HandleIdHelper.AdjacentLayerMatchingInfo m_alm;
        public final HandleIdHelper.AdjacentLayerMatchingInfo m_optionalAlm;
        /**
         * True when the own-PDU layer type computed in addZeroCostHidInfo is UL, which happens
         * exactly when the queried layer type is not UL.
         */
        public final boolean m_isLowerLayer;
        /**
         * True when the API type of the query equals HandleIdHelper.IF.
         */
        public final boolean m_supportsIf;
        public final String m_moduleType;
        public ZeroCostHidInfo(HandleIdHelper.AdjacentLayerMatchingInfo alm,
                HandleIdHelper.AdjacentLayerMatchingInfo optionalAlm,
                boolean isLowerLayer,
                boolean supportsIf,
                String moduleType) {
            super();
            m_alm = alm;
            m_optionalAlm = optionalAlm;
            m_isLowerLayer = isLowerLayer;
            m_supportsIf = supportsIf;
            m_moduleType = moduleType;
        }
        @Override
        public String toString() {
            // Joins module type and both flags with "|", e.g. type "M", supportsIf true,
            // isLowerLayer false gives "M|true|false".
            return m_moduleType + "|" + m_supportsIf + "|" + m_isLowerLayer;
        }
    }

    /**
     * This method performs the zero cost extension based on the given event.
     * 
     * @param projectDCtxt the project DCtxt
     * @param event The event
     * @param zeroCostXPathFunction name of the XPath function that yields the zero cost module types
     * @param ownModuleType the type of the own module
     */
    public static void performZeroCostExtension(DCtxt projectDCtxt, AbstractPushEvent event, 
            String zeroCostXPathFunction, String ownModuleType) {

        // Infos come in the order of HandleIdHelper.API_TYPES in the outer loop and LAYER_TYPES in
        // the inner loop, which fixes the order of the copy steps below.
        LinkedList<ZeroCostHidInfo> zcoInfos = getZeroCostHidInfos(ownModuleType,
                projectDCtxt, zeroCostXPathFunction);
        // A single insertion-ordered set is passed to every copy call, so all copies for all
        // modules share one record of configured handle ID contexts.
        LinkedHashSet<DCtxt> configuredHandleIds = new LinkedHashSet<>();

        // For each entry, the mandatory info is processed before the optional one.
        for (ZeroCostHidInfo hidInfo : zcoInfos) {
            copyAdjacentHandleIds(projectDCtxt, event, configuredHandleIds,
                    hidInfo.m_alm, hidInfo.m_moduleType);
            copyAdjacentHandleIds(projectDCtxt, event, configuredHandleIds,
                    hidInfo.m_optionalAlm, hidInfo.m_moduleType);
        }
    }

    private static void copyAdjacentHandleIds(DCtxt projectDCtxt,
            AbstractPushEvent event,
            LinkedHashSet<DCtxt> configuredHandleIds,
            HandleIdHelper.AdjacentLayerMatchingInfo alm,
            String moduleType) {
        // A null info is skipped, so an entry can contribute zero, one or two copy steps.
        if (alm != null) {
            // Reads the adjacent module's EcuC PDU names with their handle IDs through the
            // adjacent XPaths of the info.
            LinkedHashMap<String, Long> adjacentEcuCNames2Hids = 
                    HandleIdHelper.getAdjacentEcuCNames2Hids(alm.m_xPathAdjacentEcuCPduRefs,
                            alm.m_relXPathAdjacentPduId, projectDCtxt, event);
            // Maps the own EcuC PDU names to the sets of own handle ID contexts, so values can
            // then be matched by name.
            LinkedHashMap<String, Set<DCtxt>> ecuCPduNames2OwnHidDCtxts =
                    HandleIdHelper.getEcuCPduName2OwnHidDCtxtSetMap(projectDCtxt, 
                            alm.m_xPathOwnEcuCPduRefs, alm.m_relXPathOwnPduId,
                            event);
            HandleIdHelper.copyAdjacentHandleIds(moduleType, adjacentEcuCNames2Hids,
                    ecuCPduNames2OwnHidDCtxts, event, configuredHandleIds);
        }
    }

    private static LinkedList<ZeroCostHidInfo> getZeroCostHidInfos(String ownModuleType,
            DCtxt projectDCtxt, String zeroCostXPathFunction) {
        LinkedList<ZeroCostHidInfo> zeroCostHidInfos = new LinkedList<>();

        for (String apiType : HandleIdHelper.API_TYPES) {
            for (String layerType : HandleIdHelper.LAYER_TYPES) {
                String zcoModuleType = projectDCtxt.xpath.getValue(
                        getZeroCostModuleFunctionString(
                                zeroCostXPathFunction, layerType, apiType));

                // A null or empty result means no zero-cost module for this layer and API
                // combination, and no info is added.
                if (zcoModuleType != null && !zcoModuleType.isEmpty()) {
                    addZeroCostHidInfo(zcoModuleType, ownModuleType, apiType, layerType,
                            projectDCtxt, zeroCostHidInfos);
                }
            }
        }

        return zeroCostHidInfos;
    }

    private static void addZeroCostHidInfo(String adjacentLayerModuleType, 
            String ownModuleType, String apiType, String layerType, DCtxt projectDCtxt,
            LinkedList<ZeroCostHidInfo> zeroCostHidInfos) {
        // The own PDUs are looked up on the layer opposite the queried one: UL becomes LL, and
        // anything else becomes UL.
        String layerTypeForXPathFunctionOwnPdus = layerType.equals(HandleIdHelper.UL) ? HandleIdHelper.LL : HandleIdHelper.UL;
        // The mandatory direction is RX for a UL query and TX otherwise; the optional info below
        // uses the other direction.
        String dirTypeForMandatoryALMInfo = layerType.equals(HandleIdHelper.UL) ? HandleIdHelper.RX : HandleIdHelper.TX;
        String dirTypeForOptionalALMInfo = dirTypeForMandatoryALMInfo.equals(HandleIdHelper.RX) ? HandleIdHelper.TX : HandleIdHelper.RX;
        HandleIdHelper.AdjacentLayerMatchingInfo alm = HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(
                ownModuleType, adjacentLayerModuleType, 
                layerTypeForXPathFunctionOwnPdus,
                apiType, 
                dirTypeForMandatoryALMInfo, 
                projectDCtxt, true);
        // Built with the same arguments as the mandatory info except for the direction.
        HandleIdHelper.AdjacentLayerMatchingInfo optionalAlm = HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(
                ownModuleType, 
                adjacentLayerModuleType, 
                layerTypeForXPathFunctionOwnPdus,
                apiType, 
                dirTypeForOptionalALMInfo, 
                projectDCtxt, true);
        zeroCostHidInfos.add(
                new ZeroCostHidInfo(alm, optionalAlm,
                        layerTypeForXPathFunctionOwnPdus.equals(HandleIdHelper.UL),
                        apiType.equals(HandleIdHelper.IF),
                        adjacentLayerModuleType)
                );
    }

    private static String getZeroCostModuleFunctionString(String zeroCostXPathFunction,
            String layerType, String apiType) {
        // Builds a call expression such as f("A", "B") from function name f, layer type A and API
        // type B; the values are inserted unescaped inside the quotes.
        StringBuilder ascFunctionString = new StringBuilder();
        ascFunctionString.append(zeroCostXPathFunction)
        .append("(")
        .append("\"").append(layerType).append("\", ")
        .append("\"").append(apiType).append("\"")
        .append(")");
        return ascFunctionString.toString();
    }

}
