package lorlara.tresos.hidwiz.api;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.AdjacentLayerZeroCostHelper;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;
import lorlara.tresos.lib2.api.util.Pair;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AdjacentLayerHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation {

  private static final String PARAM_BSW_MODULES_PATH          = "bswModulesPath";
  private static final String PARAM_HANDLE_ID_SWITCH          = "bswModuleCalcHandleIdSwitch";
  private static final String PARAM_ZERO_COST_XPATH_FUNCTION  = "zeroCostXPathFunction";
  private static final String PARAM_IS_MODULE_UPPER_LAYER     = "xPathIsUpperLayer";
  private static final String PARAM_IS_MODULE_LOWER_LAYER     = "xPathIsLowerLayer";
  private static final String PARAM_MODULE_ID                 = "moduleId";
  private static final String PARAM_ASR32_UPPER_LAYER_SUPPORT = "asr32UpperLayerSupport";
  private static final String PARAM_ZBC_GROUPS                = "zbcGroups";

  private static final String HID_POLICY_VERSION_ASR32 = "AUTOSAR32";

  //-------------------------------------------------------------------------------

  // Represents a pair of rx and tx handle id counters
  private static class ZbcInfo {

    // currently used rx handle id counter
    public long           m_rxHid      = 0;

    // currently used tx handle id counter
    public long           m_txHid      = 0;

    // zero-based groups for rx/tx handle ids?
    public final boolean  m_zbcGroups;

    //-------------------------------------------------------------------------------

    public ZbcInfo( String str_zbcGroups ) {
      // Any value other than exactly "false", including null, keeps zero-based groups.
      if ("false".equals(str_zbcGroups)) {
        m_zbcGroups = false;
      } else {
        m_zbcGroups = true;
      }
    }
  }

  //-------------------------------------------------------------------------------

  @Override
  protected void doExecute( HandleIdEvent event ) {
    ECUConfigContext ecuCC = getECUConfigContext(event);
    DCtxt projectDCtxt = getProjectContext(event);
    String pushOpId = getId();

    //-------------------------------------------------------------------------------
    // get parameters
    //-------------------------------------------------------------------------------

    String bswModulesPath = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_BSW_MODULES_PATH), PARAM_BSW_MODULES_PATH, null);
    String handleIdSwitch = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_HANDLE_ID_SWITCH), PARAM_HANDLE_ID_SWITCH, null);
    String zeroCostXPathFunction = getParameterValue(PARAM_ZERO_COST_XPATH_FUNCTION);
    String relXPathIsModuleUpperLayer = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_IS_MODULE_UPPER_LAYER), PARAM_IS_MODULE_UPPER_LAYER, null);
    String relXPathIsModuleLowerLayer = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_IS_MODULE_LOWER_LAYER), PARAM_IS_MODULE_LOWER_LAYER, null);
    String moduleId = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_MODULE_ID), PARAM_MODULE_ID, null);
    String zbcGroups = HandleIdHelper.getPushOperationParam(event, pushOpId,
        getParameterValue(PARAM_ZBC_GROUPS), PARAM_ZBC_GROUPS, "true");

    //-------------------------------------------------------------------------------
    // abort if a mandatory parameter was not checked successfully
    //-------------------------------------------------------------------------------

    if (bswModulesPath == null || handleIdSwitch == null || relXPathIsModuleUpperLayer == null
        || relXPathIsModuleLowerLayer == null || moduleId == null) {
      return;
    }

    //-------------------------------------------------------------------------------
    // generate handle ids
    //-------------------------------------------------------------------------------

    // separate rx/tx handle id counters for lower and upper layer; every group starts
    // at zero unless the parameter is "false"
    ZbcInfo zbcInfoLL = new ZbcInfo(zbcGroups);
    ZbcInfo zbcInfoUL = new ZbcInfo(zbcGroups);

    // get the modules that are enabled and support handle id
    TreeMap<String, DCtxt> bswModules = getHandleIdEnabledBswModules(
        projectDCtxt, bswModulesPath, handleIdSwitch);

    // get the type name for the module being generated
    String ownModuleType = HandleIdHelper.getModuleTypeFromModuleId(moduleId, ecuCC);

    // generate the handle ids for all modules
    generateAllHandleIds(event, projectDCtxt, zeroCostXPathFunction, relXPathIsModuleUpperLayer, 
        relXPathIsModuleLowerLayer, zbcInfoLL, zbcInfoUL, bswModules, ownModuleType);
  }

  //-------------------------------------------------------------------------------

  private void generateAllHandleIds( AbstractPushEvent event, DCtxt projectDCtxt, 
      String zeroCostXPathFunction, String relXPathIsModuleUpperLayer, 
      String relXPathIsModuleLowerLayer, ZbcInfo zbcInfoLL, ZbcInfo zbcInfoUL, 
      TreeMap<String, DCtxt> bswModules, String ownModuleType ) {

    // contains Ecu CPdu's DCtxts that already had a handle id added and the corresponding 
    // layer-ecuCPduPath-pair from which the PDU Ref is originating.
    // assures that no PDU Ref used to derive a handle id is used twice which 
    // (could be a potential modeling error 
    // a) in the own SWI that the PDU Ref is represented -> non unique handle id
    // b) by using two different adjacent layers for deriving a handleId
    LinkedHashMap<DCtxt, Pair<String, String>> usedOwnHidDCtxts =
      new LinkedHashMap<DCtxt, Pair<String, String>>();

    // ===========================================================================================
    // L O W E R   A N D   U P P E R   L A Y E R   S T A N D A R D   H A N D L E   I D   M A T C H
    // ===========================================================================================

    for (Map.Entry<String, DCtxt> bswModuleEntry : bswModules.entrySet()) {
      // The TreeMap keeps modules sorted by name, so handle ids come out the same for the same
      // configuration.
      String adjacentLayerModuleType = bswModuleEntry.getKey();
      DCtxt adjacentLayerBSWModulesEntry = bswModuleEntry.getValue();

      // first do all groups of the lower layer
      generateHandleIds(event, projectDCtxt, relXPathIsModuleLowerLayer, HandleIdHelper.LL,
          ownModuleType, usedOwnHidDCtxts, adjacentLayerModuleType, 
          adjacentLayerBSWModulesEntry, zbcInfoLL);

      // then do all upper layer groups
      generateHandleIds(event, projectDCtxt, relXPathIsModuleUpperLayer, HandleIdHelper.UL,
          ownModuleType, usedOwnHidDCtxts, adjacentLayerModuleType,
          adjacentLayerBSWModulesEntry, zbcInfoUL);
    }

    // ===================================================================
    // Z E R O   C O S T   E X T E N S I O N   H A N D L E   I D   M A T C H
    // ===================================================================

    if (zeroCostXPathFunction != null) {
      // Runs after the standard match, so it can see the ids already written.
      AdjacentLayerZeroCostHelper.performZeroCostExtension(
          projectDCtxt, event, zeroCostXPathFunction, ownModuleType);
    }

    // ===================================================================
    // ASR32 backward compatibility
    // ===================================================================

    generateHandleIdsASR32(event, projectDCtxt, bswModules, ownModuleType, 
        relXPathIsModuleUpperLayer);
  }

  //-------------------------------------------------------------------------------

  private void generateHandleIdsASR32( AbstractPushEvent event, DCtxt projectDCtxt, 
      TreeMap<String, DCtxt> bswModules, String ownModuleType, 
      String relXPathIsModuleUpperLayer ) {
    String asr32UpperLayerSupport = getParameterValue(PARAM_ASR32_UPPER_LAYER_SUPPORT);
    // ASR32 handling runs only when the parameter is exactly "true", and only for upper layer
    // modules whose handle id policy version is AUTOSAR32.
    if ("true".equals(asr32UpperLayerSupport)) {
      // One set shared by all ASR32 modules, so copied ids can be tracked across modules.
      LinkedHashSet<DCtxt> configuredHandleIds = new LinkedHashSet<DCtxt>();
      for (Map.Entry<String, DCtxt> bswModuleEntry : bswModules.entrySet()) {
        String adjacentLayerModuleType = bswModuleEntry.getKey();
        DCtxt adjacentLayerBSWModulesEntry = bswModuleEntry.getValue();

        // check if at least one module of the module type 
        // is configured as asr32 lower layer module
        StringBuilder handleIDPolicyVersionFunctionString = new StringBuilder();
        // Builds an XPath call such as asc:getHandleIDPolicyVersion("CanIf") for the module type.
        handleIDPolicyVersionFunctionString.append(HandleIdHelper.XPATH_FUNCTION_PREFIX).append(":").
        append("getHandleIDPolicyVersion").append("(\"").append(adjacentLayerModuleType).
        append("\")");

        if (HID_POLICY_VERSION_ASR32.equals(
            projectDCtxt.xpath.getValue(handleIDPolicyVersionFunctionString.toString()))
            && HandleIdHelper.XPATH_TRUE.equals(adjacentLayerBSWModulesEntry.xpath.getValue(
                relXPathIsModuleUpperLayer))) {

          generateHandleIdsASR32(event, projectDCtxt, 
              ownModuleType, configuredHandleIds, adjacentLayerModuleType, HandleIdHelper.TP);

        }
      }
    }
  }

  //-------------------------------------------------------------------------------

  private void generateHandleIdsASR32( AbstractPushEvent event, DCtxt projectDCtxt, 
      String ownModuleType, LinkedHashSet<DCtxt> configuredHandleIds, 
      String adjacentLayerModuleType, String apiType ) {
    // Only Tp Rx handle ids are copied in ASR32 mode; a null match info skips the module.
    HandleIdHelper.AdjacentLayerMatchingInfo almInfo = 
      HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(ownModuleType, 
          adjacentLayerModuleType, HandleIdHelper.UL, apiType, HandleIdHelper.RX, projectDCtxt, false);
    if (almInfo != null) {
      LinkedHashMap<String, Set<DCtxt>> ecuCPduNames2OwnHidDCtxts = 
        HandleIdHelper.getEcuCPduName2OwnHidDCtxtSetMap(projectDCtxt, 
            almInfo.m_xPathOwnEcuCPduRefs, almInfo.m_relXPathOwnPduId, event);

      LinkedHashMap<String, Long> adjacentEcuCNames2Hids = 
        HandleIdHelper.getAdjacentEcuCNames2Hids(almInfo.m_xPathAdjacentEcuCPduRefs, 
            almInfo.m_relXPathAdjacentPduId, projectDCtxt, event);

      HandleIdHelper.copyAdjacentHandleIds(adjacentLayerModuleType, 
          adjacentEcuCNames2Hids, ecuCPduNames2OwnHidDCtxts, event, 
          configuredHandleIds);
    }
  }

  //-------------------------------------------------------------------------------

  private void generateHandleIds( AbstractPushEvent event, DCtxt projectDCtxt, 
      String relXPathIsModuleLayer, String adjacentLayerType, String ownModuleType, 
      LinkedHashMap<DCtxt, Pair<String, String>> usedOwnHidDCtxts, 
      String adjacentLayerModuleType, DCtxt adjacentLayerBSWModulesEntry, 
      ZbcInfo zbcInfo ) {
    // Nothing is generated unless the adjacent module's layer flag reads exactly "true".
    if (HandleIdHelper.XPATH_TRUE.equals(
        adjacentLayerBSWModulesEntry.xpath.getValue(relXPathIsModuleLayer))) {

      // check to which modules the current one has references to via TpRx
      zbcInfo.m_rxHid = generateHandleIds(
          HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(ownModuleType, 
              adjacentLayerModuleType, adjacentLayerType, HandleIdHelper.TP, HandleIdHelper.RX,
              projectDCtxt, false), 
              usedOwnHidDCtxts, adjacentLayerModuleType, projectDCtxt, event, false, zbcInfo.m_rxHid, 
              zbcInfo.m_zbcGroups);

      // check to which modules the current one has references to via IfRx
      zbcInfo.m_rxHid = generateHandleIds(
          HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(ownModuleType, 
              adjacentLayerModuleType, adjacentLayerType, HandleIdHelper.IF, HandleIdHelper.RX,
              projectDCtxt, false), 
              usedOwnHidDCtxts, adjacentLayerModuleType, projectDCtxt, event, 
              adjacentLayerType.equals(HandleIdHelper.UL), zbcInfo.m_rxHid, 
              zbcInfo.m_zbcGroups);

      // check to which modules the current one has references to via TpTx
      zbcInfo.m_txHid = generateHandleIds(
          HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(ownModuleType, 
              adjacentLayerModuleType, adjacentLayerType, HandleIdHelper.TP, HandleIdHelper.TX,
              projectDCtxt, false), 
              usedOwnHidDCtxts, adjacentLayerModuleType, projectDCtxt, event, false, zbcInfo.m_txHid, 
              zbcInfo.m_zbcGroups);

      // check to which modules the current one has references to via IfTx
      zbcInfo.m_txHid = generateHandleIds(
          HandleIdHelper.AdjacentLayerMatchingInfo.newInstance(ownModuleType, 
              adjacentLayerModuleType, adjacentLayerType, HandleIdHelper.IF, HandleIdHelper.TX,
              projectDCtxt, false), 
              usedOwnHidDCtxts, adjacentLayerModuleType, projectDCtxt, event, false, zbcInfo.m_txHid, 
              zbcInfo.m_zbcGroups);
    }
  }

  //-------------------------------------------------------------------------------

  private long generateHandleIds( HandleIdHelper.AdjacentLayerMatchingInfo almInfo, 
      LinkedHashMap<DCtxt, Pair<String, String>> usedOwnHidDCtxts, 
      String adjacentLayerModuleType, DCtxt projectDCtxt, 
      AbstractPushEvent event, boolean disableOwnHidDCtxts, long hIdStartValue, 
      boolean zbcGroups ) {
    // Each group normally starts at zero; only with zbcGroups off does numbering carry on from the
    // previous group's last counter, so rx and tx ids of one layer stay apart.
    long hId = hIdStartValue;
    if (zbcGroups) {
      hId = 0;
    }
    if (almInfo != null) {
      LinkedHashMap<String, Set<DCtxt>> ecuCPduNames2OwnHidDCtxts = 
        HandleIdHelper.getEcuCPduName2OwnHidDCtxtSetMap(projectDCtxt, 
            almInfo.m_xPathOwnEcuCPduRefs, almInfo.m_relXPathOwnPduId, event);

      Map<DCtxt, String> matchingHidDCtxtsToEcuCPduNames = 
        getMatchingOwnHidDCtxtToPduNameMapForAdjacentEcuCPduRefs(
            ecuCPduNames2OwnHidDCtxts, usedOwnHidDCtxts, adjacentLayerModuleType, 
            almInfo.m_xPathAdjacentEcuCPduRefs, projectDCtxt, event);

      LinkedHashMap<String, Long> pduNameToHandleIdMap = new LinkedHashMap<String, Long>();

      for (DCtxt matchingHidDCtxt : matchingHidDCtxtsToEcuCPduNames.keySet()) {
        // With disabling on, matched entries are switched off and get no id, so the counter comes
        // back unchanged.
        if (disableOwnHidDCtxts) {
          matchingHidDCtxt.var.setEnable(false);
        } else {
          String ecuCPduName = matchingHidDCtxtsToEcuCPduNames.get(matchingHidDCtxt);
          // Own entries that match the same ECU CPdu name share one handle id; only the first new
          // name advances the counter, e.g. names A, A, B give 0, 0, 1.
          if (pduNameToHandleIdMap.containsKey(ecuCPduName)) {
            setInt(matchingHidDCtxt, pduNameToHandleIdMap.get(ecuCPduName));
          } else {
            setInt(matchingHidDCtxt, hId);
            pduNameToHandleIdMap.put(ecuCPduName, hId);
            ++hId;
          }
        }
      }
    }
    // The returned value is the next free id, which the caller saves as the counter for the
    // following group.
    return hId;
  }

  //-------------------------------------------------------------------------------

  private TreeMap<String, DCtxt> getHandleIdEnabledBswModules( DCtxt projectDctxt, 
      String bswModulesPath, String handleIdSwitch ) {
    TreeMap<String, DCtxt> ret = new TreeMap<String, DCtxt>();
    List<DCtxt> ownBswModulesList = projectDctxt.getFromSchema(bswModulesPath);
    if (ownBswModulesList != null) {
      for (DCtxt listEntry : ownBswModulesList) {
        List<DCtxt> bswModules = listEntry.getChildren();
        for (DCtxt bswModule : bswModules) {
          // A module with no switch node counts as enabled; only an explicit false leaves it out.
          boolean handleIdDisabled = false;
          DCtxt varNode = bswModule.xpath.get(handleIdSwitch);
          if (varNode != null) {
            if (!varNode.var.getBool()) {
              // _DO_NOT_ calculate handle ids for modules where handle id 
              // calculation is disabled for this adjacent layer module type
              handleIdDisabled = true;
            }
          }
          if (!handleIdDisabled) {
            // Keyed by node name, so a later module with the same name replaces an earlier one.
            ret.put(bswModule.getName(), bswModule);
          }
        }
      }
    }
    return ret;
  }

  //-------------------------------------------------------------------------------

  /**
   * Tries to associate any given SWIs of own modules to the ECU CPdu's collected from the given 
   * adjacent SWI/module. Tracks each ownModuleType CPdu which is found in the adjacentEcuCPdu 
   * references. This prevents that the same ECU CPdu is derived from more than one adjacent 
   * SWI/module.
   */
  private Map<DCtxt, String> getMatchingOwnHidDCtxtToPduNameMapForAdjacentEcuCPduRefs( 
      LinkedHashMap<String, Set<DCtxt>> ecuCPduNames2OwnHidDCtxts,
      LinkedHashMap<DCtxt, Pair<String, String>> usedOwnHidDCtxts, 
      String adjacentLayerModuleType, String xPathAdjacentEcuCPduRefs, 
      DCtxt projectDCtxt, AbstractPushEvent event ) {

    List<DCtxt> adjacentEcuCPduRefDCtxts = 
      projectDCtxt.xpath.getAll(xPathAdjacentEcuCPduRefs);
    Set<String> adjacentEcuCNames = new LinkedHashSet<String>();
    Map<DCtxt, String> ret = new LinkedHashMap<DCtxt, String>();

    // collect PDU ref targets from references in the adjacent module
    for (DCtxt adjacentEcuCPduRefDCtxt : adjacentEcuCPduRefDCtxts) {
      DCtxt parentContainer = adjacentEcuCPduRefDCtxt.getParent();
      // References in disabled containers are skipped, and only valid references add target names.
      if (parentContainer.ctr.isEnabled()) {

        if (adjacentEcuCPduRefDCtxt.ref.isValidRef()) {
          // Turned off before resolving, presumably so getRef can return a target node that is not
          // yet present.
          adjacentEcuCPduRefDCtxt.opt.setExistingNodesOnly(false);
          DCtxt ecuCPdu = adjacentEcuCPduRefDCtxt.ref.getRef();
          adjacentEcuCNames.add(ecuCPdu.getName());
        }
      }
    }

    // check if the PDU ref names are the same as the PDU ref names of the own 
    // referencing SWI.
    // Add matches to the return value map
    // Check that the current own PDU ref is not already used to derive a handle id
    // from a previous module.
    for (Map.Entry<String, Set<DCtxt>> ecuCPduName2OwnHidDCtxt : 
      ecuCPduNames2OwnHidDCtxts.entrySet()) {
      String ecuCPduName = ecuCPduName2OwnHidDCtxt.getKey();
      Set<DCtxt> ownHidDCtxts = ecuCPduName2OwnHidDCtxt.getValue();
      if (adjacentEcuCNames.contains(ecuCPduName)) {
        for (DCtxt ownHidDCtxt : ownHidDCtxts) {
          // A second match for an own entry is reported and its first id is kept; the entry is not
          // added to the result again.
          if (usedOwnHidDCtxts.containsKey(ownHidDCtxt)) {
            event.addMessage(HandleIdWizardExtOperationStatus.MULTIPLE_FOREIGN_REFERENCES(ecuCPduName, 
                ownHidDCtxt.getPath(), usedOwnHidDCtxts.get(ownHidDCtxt).getFirst(), 
                usedOwnHidDCtxts.get(ownHidDCtxt).getLast(),
                adjacentLayerModuleType, xPathAdjacentEcuCPduRefs));
          } else {
            ret.put(ownHidDCtxt, ecuCPduName);
            usedOwnHidDCtxts.put(ownHidDCtxt, 
                new Pair<String, String>(adjacentLayerModuleType, 
                    xPathAdjacentEcuCPduRefs));
          }
        }
      }
    }
    return ret;
  }
}
