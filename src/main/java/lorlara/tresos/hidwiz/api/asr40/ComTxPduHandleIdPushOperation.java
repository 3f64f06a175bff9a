/*
 * Assigns ComIPduHandleId to each Com IPdu whose direction is SEND, ordering them by the CAN
 * identifier they are finally sent with. doExecute loads the Com, CanIf, IpduM, PduR and SecOC
 * module configurations, choosing each module's xpath set by its release version. PduTxPathInfo
 * turns the last four into lookup maps. A Com PDU's EcuC reference is followed through its PduR
 * destinations, then up through IpduM containers or multiplexers and SecOC secured PDUs, until
 * CanIf TX PDUs are reached. Their CAN ids are averaged into one priority, and the PDUs are sorted
 * by it and numbered from zero.
 */
package lorlara.tresos.hidwiz.api.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;
import lorlara.tresos.launcher2.api.module.ModuleVersion;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComTxPduHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation {
	/**
	 * Threshold for choosing xpaths: modules at this release or newer use XPATH_COLL_R2X11, older
	 * ones XPATH_COLL_AR4X.
	 */
	private static final ModuleVersion MOD_VER_R20_11 = new ModuleVersion("4.6.0");

	/**
	 * Module-relative query paths, one per container list this operation reads; only the field
	 * matching the module it is paired with is queried.
	 */
	private static class XPathCollection {
		public final String comTxPDUs;
		public final String pduRPduRoutingPathsDest;
		public final String ipduMContainedTxPDUs;
		public final String ipduMTxPathWays;
		public final String secOCTxPdus;
		public final String canIfTxPdus;
		public XPathCollection(String comTxPDUs, String pduRPduRoutingPathsDest, String ipduMContainedTxPDUs, String ipduMTxPathWays, String secOCTxPdus, String canIfTxPdus) {
			this.comTxPDUs = comTxPDUs;
			this.pduRPduRoutingPathsDest = pduRPduRoutingPathsDest;
			this.ipduMContainedTxPDUs = ipduMContainedTxPDUs;
			this.ipduMTxPathWays = ipduMTxPathWays;
			this.secOCTxPdus = secOCTxPdus;
			this.canIfTxPdus = canIfTxPdus;
		}
	}

	/**
	 * Paths for older releases, which repeat the configuration container level (for example
	 * ComConfig/ComConfig) that the newer set drops.
	 */
	private static final XPathCollection XPATH_COLL_AR4X = new XPathCollection(
			"ComConfig/ComConfig/ComIPdu/*[ComIPduDirection='SEND']",
			"PduRRoutingTables/PduRRoutingTables/PduRRoutingTable/PduRRoutingTable/PduRRoutingPath/*/PduRDestPdu/*",
			"IpduMConfig/IpduMConfig/IpduMContainedTxPdu/*",
			"IpduMConfig/IpduMConfig/IpduMTxPathway/*",
			"SecOCTxPduProcessing/*",
			"CanIfInitCfg/CanIfInitCfg/CanIfTxPduCfg/*");

	private static final XPathCollection XPATH_COLL_R2X11 = new XPathCollection(
			"ComConfig/ComIPdu/*[ComIPduDirection='SEND']",
			"PduRRoutingTables/PduRRoutingTables/PduRRoutingTable/PduRRoutingTable/PduRRoutingPath/*/PduRDestPdu/*",
			"IpduMConfig/IpduMContainedTxPdu/*",
			"IpduMConfig/IpduMTxPathway/*",
			"SecOCTxPduProcessing/*",
			"CanIfInitCfg/CanIfTxPduCfg/*");

	/**
	 * Pairs a loaded module configuration with the xpath set matching its release, so later
	 * queries need no further version checks.
	 */
	private static class ModuleCfgAndXpathContext {
		public final DCtxt moduleConfig;
		public final XPathCollection xpath;
		ModuleCfgAndXpathContext(DCtxt moduleConfig, XPathCollection xpath) {
			this.moduleConfig = moduleConfig;
			this.xpath = xpath;
		}
	}

	/**
	 * Built once per run: maps a PDU reference to the CAN id priority of the CanIf PDUs it is
	 * transmitted through.
	 */
	private static class PduTxPathInfo {
		private static final String SECOC_TX_SECURED_PDU_TYPE = "SecOCTxSecuredPdu";
		private static final String SECOC_TX_SECURED_PDU_COLLECTION_TYPE = "SecOCTxSecuredPduCollection";
		private static final Set<String> CANIF_CANID_EXT = new LinkedHashSet<>(Arrays.asList("EXTENDED_CAN", "EXTENDED_FD_CAN"));
		/**
		 * Priority for PDUs with no CanIf PDU reached, so they sort after every real CAN id.
		 */
		private static final Long DEFAULT_PRIO = Long.MAX_VALUE;
		/**
		 * Added to extended CAN ids so they sort after every standard id: id 0x100 becomes 256 as
		 * standard but 536871168 as extended.
		 */
		private static final long CANID_EXTENDED_BIT = 0x20000000;

		/**
		 * PduR source EcuC PDU reference to all destination PDU references routed from it.
		 */
		private final Map<String, Collection<String>> pduRSrcToDestMap;
		/**
		 * Lower-layer PDU reference to the PDU(s) carrying it: IpduM container, IpduM multiplexed
		 * PDU, or SecOC secured PDU(s).
		 */
		private final Map<String, Collection<String>> containedPduToContainerPduMap;
		/**
		 * CanIf TX PDU EcuC reference to its CAN id, already adjusted for extended ids.
		 */
		private final Map<String, Long> canPduToCanIdMap;
		public PduTxPathInfo(ModuleCfgAndXpathContext ctxtCanIf, ModuleCfgAndXpathContext ctxtIpduM, ModuleCfgAndXpathContext ctxtPduR, ModuleCfgAndXpathContext ctxtSecOC) {
			this.pduRSrcToDestMap = ctxtPduR != null ? getPduRSrcToTargetPduMap(ctxtPduR) : Collections.emptyMap();
			this.containedPduToContainerPduMap = new LinkedHashMap<>();
			if (ctxtIpduM != null) {
				// Maps are merged in order contained, multiplexed, then SecOC; a key present in
				// several keeps the value put last.
				containedPduToContainerPduMap.putAll(getIPduMContainedToContainerPduMap(ctxtIpduM));
				containedPduToContainerPduMap.putAll(getIPduMMultiplexedToMultiplexerPduMap(ctxtIpduM));
			}
			if (ctxtSecOC != null) {
				containedPduToContainerPduMap.putAll(getSecOCAuthenticToSecuredPduMap(ctxtSecOC));
			}
			this.canPduToCanIdMap = ctxtCanIf != null ? getCanIfTxPduToCANIdPrioMap(ctxtCanIf) : Collections.emptyMap();
		}

		/**
		 * Returns DEFAULT_PRIO when PduR routes nothing from this PDU or none of its routes ends
		 * in a CanIf PDU.
		 */
		public Long getPrioValueForComTxPdu(String pduEcuCRef) {
			Long ret = DEFAULT_PRIO;
			if (pduRSrcToDestMap.containsKey(pduEcuCRef)) {
				Collection<String> pduREcuCPduRefs = pduRSrcToDestMap.get(pduEcuCRef);
				Collection<String> resolvedPduREcuCPduRefs = resolvePduREcuCPduRefs(pduREcuCPduRefs);
				ret = getAvgCanIdPrioValueForCanIfPduRefs(resolvedPduREcuCPduRefs);
			}
			return ret;
		}

		/**
		 * Recursively replaces each reference by its carriers until references with no carrier
		 * remain; these are the candidates looked up in CanIf. A SecOC collection expands one
		 * reference into two.
		 */
		private Collection<String> resolvePduREcuCPduRefs(Collection<String> pduREcuCPduRefs) {
			LinkedList<String> ret = new LinkedList<>();
			for(String pduREcuCPduRef : pduREcuCPduRefs) {
				if (containedPduToContainerPduMap.containsKey(pduREcuCPduRef)) {
					ret.addAll(resolvePduREcuCPduRefs(containedPduToContainerPduMap.get(pduREcuCPduRef)));
				} else {
					ret.add(pduREcuCPduRef);
				}
			}
			return ret;
		}

		private Long getPrioValueInCanIf(String ecuCRef) {
			return canPduToCanIdMap.containsKey(ecuCRef) ? canPduToCanIdMap.get(ecuCRef) : null;
		}

		/**
		 * Integer average over only the references known to CanIf; unknown ones are ignored.
		 * Example: ids 100 and 201 give 301 / 2 = 150.
		 */
		private Long getAvgCanIdPrioValueForCanIfPduRefs(Collection<String> ecuCRefs) {
			long prioSum = 0;
			long numberPdus = 0;
			for(String ecuCRef : ecuCRefs) {
				Long prio = getPrioValueInCanIf(ecuCRef);
				if (prio != null) {
					prioSum += prio;
					numberPdus++;
				}
			}
			return (numberPdus > 0) ? Long.valueOf(prioSum / numberPdus) : DEFAULT_PRIO;
		}

		/**
		 * Groups destinations under their source reference, keeping PduR order; pairs where either
		 * reference value is null are skipped.
		 */
		private LinkedHashMap<String, Collection<String>> getPduRSrcToTargetPduMap(ModuleCfgAndXpathContext ctxtPduR) {
			LinkedHashMap<String, Collection<String>> ret = new LinkedHashMap<>();
			List<DCtxt> dctxtPduRDestPDUs = ctxtPduR.moduleConfig.xpath.getAll(ctxtPduR.xpath.pduRPduRoutingPathsDest);
			for (DCtxt dctxtPduRDestPDU : dctxtPduRDestPDUs) {
				DCtxt destPduRefParam = dctxtPduRDestPDU.ref.get("PduRDestPduRef");
				String destPduRefPath = destPduRefParam.ref.getValue();
				// The source PDU is reached two levels up from the destination, as a sibling of
				// the destination list within the routing path.
				DCtxt dctxtSrcPdu = dctxtPduRDestPDU.get("../../PduRSrcPdu");
				DCtxt srcPduRefParam = dctxtSrcPdu.ref.get("PduRSrcPduRef");
				String srcPduRefPath = srcPduRefParam.ref.getValue();
				if (srcPduRefPath != null && destPduRefPath != null) {
					Collection<String> destPathList = null;
					if (ret.containsKey(srcPduRefPath)) {
						destPathList = ret.get(srcPduRefPath);
					} else {
						destPathList = new LinkedList<>();
						ret.put(srcPduRefPath, destPathList);
					}
					destPathList.add(destPduRefPath);
				}
			}

			return ret;
		}

		/**
		 * Maps each contained TX PDU's reference to its container's reference; entries whose
		 * container reference cannot be resolved are skipped.
		 */
		private LinkedHashMap<String, Collection<String>> getIPduMContainedToContainerPduMap(ModuleCfgAndXpathContext ctxtIpduM) {
			LinkedHashMap<String, Collection<String>> ret = new LinkedHashMap<>();
			List<DCtxt> dctxtIpduMTxContainedPDUs = ctxtIpduM.moduleConfig.xpath.getAll(ctxtIpduM.xpath.ipduMContainedTxPDUs);
			for (DCtxt dctxtIpduMTxContainedPDU : dctxtIpduMTxContainedPDUs) {
				DCtxt containedPduRefParam = dctxtIpduMTxContainedPDU.ref.get("IpduMContainedTxPduRef");
				String containedPduRefPath = containedPduRefParam.ref.getValue();
				DCtxt containerPdu = dctxtIpduMTxContainedPDU.ref.get("IpduMContainedTxInContainerPduRef").ref.getRef();
				if (containerPdu != null) {
					DCtxt containerPduRefParam = containerPdu.ref.get("IpduMContainerTxPduRef");
					String containerPduRefPath = containerPduRefParam.ref.getValue();
					putIfKeyAndValAreValid(ret, containedPduRefPath, createSingleElementListIfValid(containerPduRefPath));
				}
			}
			return ret;
		}

		/**
		 * Maps both the static part (only when enabled) and every dynamic part PDU of a pathway to
		 * its outgoing multiplexed PDU reference.
		 */
		private LinkedHashMap<String, Collection<String>> getIPduMMultiplexedToMultiplexerPduMap(ModuleCfgAndXpathContext ctxtIpduM) {
			LinkedHashMap<String, Collection<String>> ret = new LinkedHashMap<>();
			List<DCtxt> dctxtIpduMTxMUXPDUs = ctxtIpduM.moduleConfig.xpath.getAll(ctxtIpduM.xpath.ipduMTxPathWays);
			for(DCtxt dctxtIpduMTxMUXPDU : dctxtIpduMTxMUXPDUs) {
				DCtxt muxPduRefParam = dctxtIpduMTxMUXPDU.ref.get("IpduMTxRequest/IpduMOutgoingPduRef");
				String muxPduRefPath = muxPduRefParam.ref.getValue();
				DCtxt staticMuxedPDU = dctxtIpduMTxMUXPDU.ctr.get("IpduMTxRequest/IpduMTxStaticPart");
				if (staticMuxedPDU.ctr.isEnabled()) {
					DCtxt staticPduRefParam = staticMuxedPDU.ref.get("IpduMTxStaticPduRef");
					String staticPduRefPath = staticPduRefParam.ref.getValue();
					putIfKeyAndValAreValid(ret, staticPduRefPath, createSingleElementListIfValid(muxPduRefPath));
				}
				for(DCtxt dynPdu : dctxtIpduMTxMUXPDU.xpath.getAll("IpduMTxRequest/IpduMTxDynamicPart/*")) {
					DCtxt dynPduRefParam = dynPdu.ref.get("IpduMTxDynamicPduRef");
					String dynPduRefPath = dynPduRefParam.ref.getValue();
					putIfKeyAndValAreValid(ret, dynPduRefPath, createSingleElementListIfValid(muxPduRefPath));
				}
			}

			return ret;
		}

		/**
		 * Maps the authentic-layer PDU reference to its secured PDU reference, or to the payload
		 * and cryptographic PDU pair when the secured layer is a collection; other layer types add
		 * nothing.
		 */
		private LinkedHashMap<String, Collection<String>> getSecOCAuthenticToSecuredPduMap(ModuleCfgAndXpathContext ctxtSecOC) {
			LinkedHashMap<String, Collection<String>> ret = new LinkedHashMap<>();
			List<DCtxt> dctxtSecOCTxPDUs = ctxtSecOC.moduleConfig.xpath.getAll( ctxtSecOC.xpath.secOCTxPdus);
			for(DCtxt dctxtSecOCTxPDU : dctxtSecOCTxPDUs) {
				DCtxt authenticPduRefParam = dctxtSecOCTxPDU.ref.get("SecOCTxAuthenticPduLayer/SecOCTxAuthenticLayerPduRef");
				if (authenticPduRefParam != null) {
					String authenticPduRefPath = authenticPduRefParam.ref.getValue();
					// Name of the chosen secured-layer variant, compared against the two type
					// constants below.
					String secOCTxPduType = dctxtSecOCTxPDU.ctr.getName("SecOCTxSecuredPduLayer");
					if (SECOC_TX_SECURED_PDU_TYPE.equals(secOCTxPduType)) {
						DCtxt securedPduRefParam = dctxtSecOCTxPDU.ref.get("SecOCTxSecuredPduLayer/SecOCTxSecuredLayerPduRef");
						if (securedPduRefParam != null) {
							String securedPduRefPath = securedPduRefParam.ref.getValue();
							putIfKeyAndValAreValid(ret, authenticPduRefPath, createSingleElementListIfValid(securedPduRefPath));
						}
					} else if (SECOC_TX_SECURED_PDU_COLLECTION_TYPE.equals(secOCTxPduType)) {
						DCtxt securedPayloadPduRefParam = dctxtSecOCTxPDU.ref.get("SecOCTxSecuredPduLayer/SecOCTxAuthenticPdu/SecOCTxAuthenticPduRef");
						DCtxt securedCryptoPduRefParam = dctxtSecOCTxPDU.ref.get("SecOCTxSecuredPduLayer/SecOCTxCryptographicPdu/SecOCTxCryptographicPduRef");
						if (securedPayloadPduRefParam != null && securedCryptoPduRefParam != null) {
							String securedPayloadPduRefPath = securedPayloadPduRefParam.ref.getValue();
							String securedCryptoPduRefPath = securedCryptoPduRefParam.ref.getValue();
							if (securedPayloadPduRefPath != null && securedCryptoPduRefPath != null) {
								// Both references of the collection are kept, so the authentic
								// PDU's priority averages over the CanIf PDUs of both.
								ret.put(authenticPduRefPath,  Arrays.asList(securedPayloadPduRefPath, securedCryptoPduRefPath));
							}
						}
					}
				}
			}
			return ret;
		}

		/**
		 * Records CAN ids of CanIf TX PDUs; a negative id yields no entry, so that PDU counts as
		 * not reached in CanIf.
		 */
		private LinkedHashMap<String, Long> getCanIfTxPduToCANIdPrioMap(ModuleCfgAndXpathContext ctxtCanIf) {
			LinkedHashMap<String, Long> ret = new LinkedHashMap<>();
			List<DCtxt> dctxtCanIfTxPDUs = ctxtCanIf.moduleConfig.xpath.getAll(ctxtCanIf.xpath.canIfTxPdus);
			for (DCtxt dctxtCanIfTxPDU : dctxtCanIfTxPDUs) {
				DCtxt dctxtPduRef = dctxtCanIfTxPDU.var.get("CanIfTxPduRef");
				String ref = dctxtPduRef.ref.getValue();
				DCtxt dctxtCanId = dctxtCanIfTxPDU.var.get("CanIfTxPduCanId");
				Long prio = null;
				long canId = dctxtCanId.var.getInt();
				if (canId >= 0) {
					DCtxt dctxtCanIdType = dctxtCanIfTxPDU.var.get("CanIfTxPduCanIdType");
					String canIdType = dctxtCanIdType.var.getString();
					// Only the two extended id types get the offset; any other type value keeps
					// the plain id.
					if (CANIF_CANID_EXT.contains(canIdType)) {
						canId += CANID_EXTENDED_BIT;
					}
					prio = canId;
				}
				putIfKeyAndValAreValid(ret, ref, prio);
			}
			return ret;
		}

		/**
		 * Null keys or values are dropped silently, which keeps later containsKey checks meaning
		 * "resolved".
		 */
		private <K, V> void putIfKeyAndValAreValid(Map<K, V> map, K key, V val) {
			if (key != null && val != null) {
				map.put(key, val);
			}
		}

		/**
		 * Returns null for a null value so putIfKeyAndValAreValid skips the entry.
		 */
		private <T> List<T> createSingleElementListIfValid(T val) {
			return val != null ? Arrays.asList(val) : null;
		}
	}

	/**
	 * Builds the lookup maps once, then buckets each Com TX PDU's handle-id parameter by priority,
	 * keeping Com order within a bucket.
	 */
	@Override
	protected void doExecute(HandleIdEvent event) {
		ModuleCfgAndXpathContext ctxtCom = getModuleConfigAndXpathContext(event, "Com");
		LinkedHashMap<DCtxt, String> comTxPdus = getComTxIPduToEcuCPduMap(ctxtCom);
		ModuleCfgAndXpathContext ctxtCanIf = getModuleConfigAndXpathContext(event, "CanIf");
		ModuleCfgAndXpathContext ctxtIpduM = getModuleConfigAndXpathContext(event, "IpduM");
		ModuleCfgAndXpathContext ctxtPduR = getModuleConfigAndXpathContext(event, "PduR");
		ModuleCfgAndXpathContext ctxtSecOC = getModuleConfigAndXpathContext(event, "SecOC");
		PduTxPathInfo txPathInfo = new PduTxPathInfo(ctxtCanIf, ctxtIpduM, ctxtPduR, ctxtSecOC);
		LinkedHashMap<Long, Collection<DCtxt>> canIdPrioToHandleIdMap = new LinkedHashMap<>();
		for (DCtxt comTxPdu : comTxPdus.keySet()) {
			Long prioVal = txPathInfo.getPrioValueForComTxPdu(comTxPdus.get(comTxPdu));
			DCtxt handleIdParam = comTxPdu.var.get("ComIPduHandleId");
			Collection<DCtxt> handleIdList = null;
			if (canIdPrioToHandleIdMap.containsKey(prioVal)) {
				handleIdList = canIdPrioToHandleIdMap.get(prioVal);
			} else {
				handleIdList = new LinkedList<>();
				canIdPrioToHandleIdMap.put(prioVal, handleIdList);
			}
			handleIdList.add(handleIdParam);
		}

		// Ascending sort puts the lowest CAN id first; DEFAULT_PRIO buckets end up last.
		LinkedList<Long> sortedPrios = new LinkedList<>(canIdPrioToHandleIdMap.keySet());
		LinkedList<DCtxt> sortedHandleIds = new LinkedList<>();
		Collections.sort(sortedPrios);
		for (Long prio : sortedPrios) {
			sortedHandleIds.addAll(canIdPrioToHandleIdMap.get(prio));
		}

		// Handle ids are consecutive from zero across all buckets: three PDUs with priorities 300,
		// 100 and 300 get 1, 0 and 2.
		long handleId = 0;
		for (DCtxt sortedHandleId : sortedHandleIds) {
			sortedHandleId.var.setInt(handleId);
			handleId++;
		}
	}

	/**
	 * Returns null when the project has no configuration for the module type; callers for CanIf,
	 * IpduM, PduR and SecOC treat that as an absent module.
	 */
	private ModuleCfgAndXpathContext getModuleConfigAndXpathContext(HandleIdEvent event, String moduleType) {
		ModuleCfgAndXpathContext ret = null;
		ECUConfigContext ecuConfigContext = getECUConfigContext(event);
		String schemaPath = getSchemaPathForModuleType(ecuConfigContext, moduleType, "");
		DCtxt moduleConfig = HandleIdHelper.getFirstModuleConfigOfSchemaPath(getProjectContext(event), schemaPath);
		if (moduleConfig != null) {
			ModuleVersion modVer = getASRReleaseVersion(ecuConfigContext, moduleType);
			// compareTo at most zero means the module's version is 4.6.0 or newer.
			XPathCollection xpathColl = MOD_VER_R20_11.compareTo(modVer) <= 0 ? XPATH_COLL_R2X11 : XPATH_COLL_AR4X;
			ret = new ModuleCfgAndXpathContext(moduleConfig,  xpathColl);
		}
		return ret;
	}

	/**
	 * Keys are Com IPdu contexts in configuration order; values are their ComPduIdRef paths, used
	 * to look up PduR routing.
	 */
	private LinkedHashMap<DCtxt, String> getComTxIPduToEcuCPduMap(ModuleCfgAndXpathContext ctxtCom) {
		LinkedHashMap<DCtxt, String> ret = new LinkedHashMap<>();
		List<DCtxt> dctxtComTxPDUs = ctxtCom.moduleConfig.xpath.getAll(ctxtCom.xpath.comTxPDUs);
		for (DCtxt dctxtComTxPdu : dctxtComTxPDUs) {
			DCtxt refParam = dctxtComTxPdu.ref.get("ComPduIdRef");
			String path = refParam.ref.getValue();
			ret.put(dctxtComTxPdu, path);
		}
		return ret;
	}
}
