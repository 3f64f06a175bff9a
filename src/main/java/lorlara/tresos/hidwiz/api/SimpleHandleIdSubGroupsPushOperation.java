package lorlara.tresos.hidwiz.api;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.SimpleHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class SimpleHandleIdSubGroupsPushOperation extends SimpleHandleIdPushOperation {

	/** parameter key of optional subgroupBy variable parameter */
	private static final String PARAM_SUB_GROUP_BY = "subGroupBy";
	/** parameter key of optional subSortOrder parameter */
	private static final String PARAM_SUB_SORT_ORDER = "subSortOrder";
	
	@Override
	public void doInvoke(AbstractPushEvent event) {
		// Only handle id events carry the list and id paths this needs, so every other event is
		// ignored before the base assignment runs.
		if (!(event instanceof HandleIdEvent)) {
			return;
		}
		// The base operation assigns the ids first, and the loop below only reorders those values
		// among the entries of each list.
		super.doInvoke(event);
		String pushOpId = getId();
		ParameterSet params = getParameterSet(0, event);
		String subGroupBy = HandleIdHelper.getPushOperationParam(event, pushOpId,
				getParameterValue(PARAM_SUB_GROUP_BY), PARAM_SUB_GROUP_BY, null);
		String subSortOrder = HandleIdHelper.getPushOperationParam(event, pushOpId,
				getParameterValue(PARAM_SUB_SORT_ORDER), PARAM_SUB_SORT_ORDER, null);
		DCtxt projectDctxt = getProjectContext(event);
		List<DCtxt> listCtxts = projectDctxt.getFromSchema(params.getListPath());
		LinkedList<String> sortValues = getSortValues(subSortOrder);
		for (DCtxt listDCtxt : listCtxts) {
			LinkedHashMap<String, LinkedList<DCtxt>> hidSubGroups2DCtxts =
					new LinkedHashMap<String, LinkedList<DCtxt>>();
			// The ids are kept in a sorted set, so duplicate values collapse and are handed out
			// again in ascending order.
			TreeSet<Long> availableHids = new TreeSet<Long>();
			// for each list entry child do...
			for (DCtxt idParentDCtxt : listDCtxt.getChildren()) {
				// get "sort-by" value
				String subGroupValue = doGetGroupKey(event, idParentDCtxt, subGroupBy);
				// A group value not named in the sort order falls into the null group, which is
				// handled last.
				if (!sortValues.contains(subGroupValue)) {
					subGroupValue = null;
				}
				LinkedList<DCtxt> groupDCtxtList = hidSubGroups2DCtxts.get(subGroupValue);
				if (groupDCtxtList == null) {
					// no group found: create new one
					groupDCtxtList = new LinkedList<DCtxt>();
					hidSubGroups2DCtxts.put(subGroupValue, groupDCtxtList);
				}
				DCtxt idDCtxt = idParentDCtxt.get(params.getIdPath());
				groupDCtxtList.add(idDCtxt);
				availableHids.add(idDCtxt.var.getInt());
			}
			// sort assign Hids sorted by sortValues
			for (String sortValue : sortValues) {
				LinkedList<DCtxt> groupDCtxtList = hidSubGroups2DCtxts.get(sortValue);
				if (groupDCtxtList == null) {
					continue;
				}
				for (DCtxt hidDCtxt : groupDCtxtList) {
					Long nextAvailableHidValue = availableHids.pollFirst();
					// If duplicates made the set smaller than the entry count, the entries left
					// over keep their current value.
					if (nextAvailableHidValue != null) {
						setInt(hidDCtxt, nextAvailableHidValue);
					}
				}
			}
		}
	}

	private LinkedList<String> getSortValues(String subSortOrder) {
		LinkedList<String> ret = new LinkedList<String>();
		// The comma is the only delimiter, and empty tokens between commas are skipped. Without a
		// sort order every value counts as not named.
		StringTokenizer orderedGroupValues = new StringTokenizer(subSortOrder == null ? "" : subSortOrder,",");
		while (orderedGroupValues.hasMoreTokens()) {
			ret.add(orderedGroupValues.nextToken());
		}
		// also add null to sort values to enable sorting values not
		// mentioned in sortOrder
		ret.add(null);
		return ret;
	}

}
