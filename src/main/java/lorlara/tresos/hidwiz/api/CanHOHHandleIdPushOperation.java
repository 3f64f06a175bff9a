/*
 * Assigns CanObjectId handle ids to the Can hardware objects of the first Can module
 * configuration, numbering them by their controllers' CanControllerId values. doExecute first
 * checks that the controller ids are exactly 0..n-1. It then groups the hardware objects by
 * referenced controller and sorts the controllers by id. setHandleIds uses both to number receive
 * objects before all others. If the check fails, no id is written and a status message naming both
 * parameter paths is added to the event.
 */
package lorlara.tresos.hidwiz.api;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;
import lorlara.tresos.launcher2.api.module.ModuleDescription;
import lorlara.tresos.launcher2.api.module.ModuleVersion;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CanHOHHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation {

  /**
   * Release versions compared with the Can module's release version to pick the config base XPath;
   * 4.0.3 is the fallback when no Can module description exists.
   */
  private static final ModuleVersion REL_VER_4_2_1          = new ModuleVersion("4.2.1");
  private static final ModuleVersion REL_VER_4_0_3          = new ModuleVersion("4.0.3");

  private static final String CAN_CC_HANDLE_ID_PARAM        = "CanControllerId";
  private static final String CAN_HOH_HANDLE_ID_PARAM       = "CanObjectId";

  @Override
  protected void doExecute( HandleIdEvent event ) {

    final ECUConfigContext ecuConfigContext = getECUConfigContext(event);
    final String schemaPath = getSchemaPathForModuleType(ecuConfigContext, "Can", "");
    final DCtxt canConfig = HandleIdHelper.getFirstModuleConfigOfSchemaPath(
        getProjectContext(event), schemaPath);

    // Nothing is written and no message is added when the project has no Can configuration or no
    // ECU config context.
    if (canConfig != null && ecuConfigContext != null) {
      // Numbering only proceeds when the controller ids form exactly the set 0..n-1, so sorting
      // controllers by id yields a gap-free, duplicate-free order.
      if (areCanCCHandleIdsZeroBasedAndDense(ecuConfigContext, canConfig)) {

        // group HOH by Controller
        final Map<DCtxt, List<DCtxt>> canHOHsGroupedByCC = collectHandleIdCtrs(
            ecuConfigContext, canConfig);

        // sort CC by assigned id
        final List<DCtxt> canCCsSortedByHandleId = canHOHsGroupedByCC.keySet().stream()
            .sorted(Comparator.comparing(CanHOHHandleIdPushOperation::getHandleIdOfCC))
            .collect(Collectors.toList());

        setHandleIds(canHOHsGroupedByCC, canCCsSortedByHandleId);
      } else {
        // The message paths use the same version-dependent base XPath as the lookups, rooted at
        // /Can/.
        final String xPathToCCHandleId = "/Can/" + getControllerXPath(ecuConfigContext) + "/" + CAN_CC_HANDLE_ID_PARAM;
        final String xPathToHOHHandleId = "/Can/" + getHOHXPath(ecuConfigContext) + "/" + CAN_HOH_HANDLE_ID_PARAM;
        event.addMessage(HandleIdWizardExtOperationStatus.CAN_HOH_IDS_NO_CC_IDS(
            xPathToHOHHandleId, xPathToCCHandleId));
      }
    }
  }

  /**
   * From the given map makes a sorted list of handleId = 0,1,2,... and assigns the handleIds 
   * to all HOH in the map, where TxHOH are put after RxHOH.
   */
  private void setHandleIds( Map<DCtxt, List<DCtxt>> handleIdMap, 
      List<DCtxt> canCCsSortedByHandleId ) {
    long handleIdCounter = 0;
    LinkedList<DCtxt> handleIdsSortedByCC = new LinkedList<DCtxt>();
    LinkedList<DCtxt> txHandleIdsSortedByCC = new LinkedList<DCtxt>();
    for (DCtxt canCC : canCCsSortedByHandleId) {
      for (DCtxt hohOfCanCC : handleIdMap.get(canCC)) {
        String canObjectType = hohOfCanCC.var.getString("CanObjectType");
        LinkedList<DCtxt> listToAdd;
        // Any CanObjectType value other than RECEIVE sends the object to the transmit list.
        if ("RECEIVE".equals(canObjectType)) {
          listToAdd = handleIdsSortedByCC;
        } else {
          listToAdd = txHandleIdsSortedByCC;
        }
        listToAdd.add(hohOfCanCC);
      }
    }
    // All receive objects of all controllers come first, then the rest, each part in controller
    // order. For example, CC0 with Rx A and Tx B plus CC1 with Rx C gives A=0, C=1, B=2.
    handleIdsSortedByCC.addAll(txHandleIdsSortedByCC);
    for (DCtxt hoh : handleIdsSortedByCC) {
      hoh.var.setInt(CAN_HOH_HANDLE_ID_PARAM, handleIdCounter);
      ++handleIdCounter;
    }
  }



  /** Make the HOH grouped by Controller */
  private Map<DCtxt, List<DCtxt>> collectHandleIdCtrs( 
      ECUConfigContext ctx, DCtxt canConfig ) {
    final List<DCtxt> canHOHs = canConfig.xpath.getAll(getHOHXPath(ctx));
    // groupingBy does not keep controller order, so the caller sorts controllers separately; HOHs
    // keep their XPath order within each group. A HOH whose controller reference is unset or does
    // not resolve belongs to no controller and gets no id.
    return canHOHs.stream().filter(hoh -> getControllerOfHOH(hoh) != null).collect(
        Collectors.groupingBy(CanHOHHandleIdPushOperation::getControllerOfHOH));
  }

  /** Checks whether the controller ids are dense and zero based */
  private boolean areCanCCHandleIdsZeroBasedAndDense( ECUConfigContext ctx, DCtxt canConfig ) {
    final List<DCtxt> canCCs = canConfig.xpath.getAll(getControllerXPath(ctx));
    // The ids go into a set, so duplicates shrink it and the comparison fails. For three
    // controllers, ids 0,1,1 give {0,1}, which differs from {0,1,2}; ids 0,1,3 fail likewise. With
    // no controllers both sets are empty and the check passes.
    final Set<Long> canCCHandleIds = canCCs.stream().map(
        CanHOHHandleIdPushOperation::getHandleIdOfCC).collect(Collectors.toSet());
    return makeHandleIdSetForNElements(canCCs.size()).equals(canCCHandleIds);
  }

  /**
   * Builds {0, 1, ..., n-1}, which is empty for n of zero or less.
   */
  private Set<Long> makeHandleIdSetForNElements( long n ) {
    final Set<Long> ret = new LinkedHashSet<>();
    for (long i = 0; i < n; ++i)
      ret.add(i);
    return ret;
  }

  private static DCtxt getControllerOfHOH( DCtxt canHOH ) {
    return canHOH.ref.get("CanControllerRef").ref.getRef();
  }

  private static Long getHandleIdOfCC( DCtxt controllerCtr ) {
    DCtxt handleId = controllerCtr.var.get(CAN_CC_HANDLE_ID_PARAM);
    return handleId.var.getInt();
  }

  private String getControllerXPath( ECUConfigContext ctx ) {
    return getModuleConfigBaseXPath(ctx) + "CanController/*";
  }

  private String getHOHXPath( ECUConfigContext ctx ) {
    return getModuleConfigBaseXPath(ctx) + "CanHardwareObject/*";
  }

  private String getModuleConfigBaseXPath( ECUConfigContext ctx ) {
    String ret = "CanConfigSet/*/";
    // From release 4.2.1 on, the controller and hardware object lists sit directly under
    // CanConfigSet. For older releases, one wildcard level lies in between.
    if (REL_VER_4_2_1.compareTo(getCanModuleReleaseVersion(ctx)) <= 0)
      ret = "CanConfigSet/";
    return ret;
  }

  private ModuleVersion getCanModuleReleaseVersion( ECUConfigContext ctx ) {
    ModuleVersion ret = REL_VER_4_0_3;
    // Takes the release version of the first module description of type Can. The 4.0.3 default
    // selects the older, wildcard path.
    for (ModuleDescription mdesc : ctx.getModuleDescriptions()) {
      if ("Can".equals(mdesc.getType())) {
        ret = mdesc.getRelVersion();
        break;
      }
    }
    return ret;

  }
}
