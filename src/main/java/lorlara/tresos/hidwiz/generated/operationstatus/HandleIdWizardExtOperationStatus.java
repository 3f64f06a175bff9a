/*
 * Defines a set of operation status codes under a shared prefix and offers two ways to build
 * status objects from them. A static initializer registers the message resource bundle and then
 * each code, with a message key, an external code and a severity. The static factory methods each
 * build a status for one code with a hard-coded severity and its message arguments. The nested
 * factory takes any code string and looks its severity up in the registry instead.
 * getResourceBundleName returns the bundle name registered at class load.
 */
package lorlara.tresos.hidwiz.generated.operationstatus;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.util.IOperationStatusFactory;
import lorlara.tresos.lib2.util.ResourceHandler;
import lorlara.tresos.lib2.util.eclipse.OperationStatusRegistry;

import java.util.Date;

public class HandleIdWizardExtOperationStatus extends APIOperationStatus {

    /**
     * Prefix shared by all codes below.
     */
    public static final String CODEPREFIX = "HIDWIZ";

    /**
     * These blank static finals hold whatever OperationStatusRegistry.register returns, and each
     * must be assigned exactly once in the static block below.
     */
    public static final String CODE_ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU;
    public static final String CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES;
    public static final String CODE_ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID;
    public static final String CODE_COULD_NOT_RETRIEVE_HANDLE_ID;
    public static final String CODE_ZERO_COST_NO_PAIR_FOUND_FOR_INTERFACE;
    public static final String CODE_PUSHOPERATION_PARAMETER_NOT_SET;
    public static final String CODE_MULTIPLE_FOREIGN_REFERENCES;
    public static final String CODE_ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND;
    public static final String CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE;
    public static final String CODE_CAN_HOH_IDS_NO_CC_IDS;

    static {
        // Runs first in class initialization, before any code is registered; the bundle name here
        // must stay equal to the string returned by getResourceBundleName.
        ResourceHandler.registerResourceBundle("HandleIdWizardExtOperationStatus", "lorlara.tresos.hidwiz.generated.resources.OperationStatus", HandleIdWizardExtOperationStatus.class.getClassLoader());

        // Each call passes the class, the message key, the external code and a severity, e.g.
        // CODEPREFIX + "_1" gives "HIDWIZ_1". Each severity matches the literal used by the static
        // method of the same name, and the two must be kept in step because the factory reads it
        // from here while those methods hard-code it.
        CODE_ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU",
                CODEPREFIX + "_1",
                2);
        CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES",
                CODEPREFIX + "_2",
                2);
        CODE_ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID",
                CODEPREFIX + "_4",
                2);
        CODE_COULD_NOT_RETRIEVE_HANDLE_ID = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "COULD_NOT_RETRIEVE_HANDLE_ID",
                CODEPREFIX + "_5",
                2);
        CODE_ZERO_COST_NO_PAIR_FOUND_FOR_INTERFACE = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ZERO_COST_NO_PAIR_FOUND_FOR_INTERFACE",
                CODEPREFIX + "_6",
                1);
        CODE_PUSHOPERATION_PARAMETER_NOT_SET = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "PUSHOPERATION_PARAMETER_NOT_SET",
                CODEPREFIX + "_7",
                4);
        CODE_MULTIPLE_FOREIGN_REFERENCES = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "MULTIPLE_FOREIGN_REFERENCES",
                CODEPREFIX + "_8",
                2);
        CODE_ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND",
                CODEPREFIX + "_10",
                2);
        CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE",
                CODEPREFIX + "_11",
                2);
        CODE_CAN_HOH_IDS_NO_CC_IDS = OperationStatusRegistry.register(
                HandleIdWizardExtOperationStatus.class,
                "CAN_HOH_IDS_NO_CC_IDS",
                CODEPREFIX + "_12",
                4);
    }

    /**
     * Builds statuses generically from a code string, taking the severity from this class's
     * registry entry rather than a literal, with userDefined always false.
     */
    public static class HandleIdWizardExtOperationStatusFactory implements IOperationStatusFactory<HandleIdWizardExtOperationStatus> {

        @Override
        public HandleIdWizardExtOperationStatus newStatus(String code, Object[] arguments) {
            // The severity comes from the entry registered in the static block for this class and
            // code.
            return new HandleIdWizardExtOperationStatus(code, OperationStatusRegistry.getSeverity(HandleIdWizardExtOperationStatus.class, code), arguments, false);
        }

        @Override
        public HandleIdWizardExtOperationStatus newStatus(String code, Object[] arguments, Date timestamp) {
            // Same as the two-argument form, but forwards the caller's timestamp to the base
            // constructor.
            return new HandleIdWizardExtOperationStatus(code, OperationStatusRegistry.getSeverity(HandleIdWizardExtOperationStatus.class, code), arguments, false, timestamp);
        }

        /**
         * Reports which status class this factory produces.
         */
        public Class<HandleIdWizardExtOperationStatus> getOperationStatusClass() {
            return HandleIdWizardExtOperationStatus.class;
        }
    }

    /**
     * Protected, so code outside the class hierarchy or package creates these statuses through the
     * static methods or the nested factory; no timestamp is passed here.
     */
    protected HandleIdWizardExtOperationStatus(String code, int severity, Object[] args, boolean userDefined) {
        super(code, severity, args, userDefined);
    }

    /**
     * Public variant carrying an explicit timestamp, which the timestamped newStatus of the
     * factory uses.
     */
    public HandleIdWizardExtOperationStatus(String code, int severity, Object[] args, boolean userDefined, Date timestamp) {
        super(code, severity, args, userDefined, timestamp);
    }

    /**
     * Returns the same name registered with ResourceHandler in the static block, which ties these
     * statuses to that bundle.
     */
    public String getResourceBundleName() {
        return "HandleIdWizardExtOperationStatus";
    }

    /**
     * The array elements go to the base status as message arguments in this order, and severity 2
     * is repeated here rather than read from the registry.
     */
    public final static HandleIdWizardExtOperationStatus ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU(String _ecuCPduRefPath) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU, 2,
                new Object[] { _ecuCPduRefPath }, false);
    }
    public final static HandleIdWizardExtOperationStatus ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES(String _handleIdPath, String _handleId) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES, 2,
                new Object[] { _handleIdPath, _handleId }, false);
    }
    public final static HandleIdWizardExtOperationStatus ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID(String _ecuCPdu, String _offendingEcuCPduRefPath) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID, 2,
                new Object[] { _ecuCPdu, _offendingEcuCPduRefPath }, false);
    }
    public final static HandleIdWizardExtOperationStatus COULD_NOT_RETRIEVE_HANDLE_ID(String _ecuCPduRefPath) {
        return new HandleIdWizardExtOperationStatus(
                CODE_COULD_NOT_RETRIEVE_HANDLE_ID, 2,
                new Object[] { _ecuCPduRefPath }, false);
    }
    /**
     * This is the only code built with severity 1.
     */
    public final static HandleIdWizardExtOperationStatus ZERO_COST_NO_PAIR_FOUND_FOR_INTERFACE(String _interfaceName) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ZERO_COST_NO_PAIR_FOUND_FOR_INTERFACE, 1,
                new Object[] { _interfaceName }, false);
    }
    /**
     * Built with severity 4, as is CAN_HOH_IDS_NO_CC_IDS.
     */
    public final static HandleIdWizardExtOperationStatus PUSHOPERATION_PARAMETER_NOT_SET(String _pushOperationId, String _parameter) {
        return new HandleIdWizardExtOperationStatus(
                CODE_PUSHOPERATION_PARAMETER_NOT_SET, 4,
                new Object[] { _pushOperationId, _parameter }, false);
    }
    /**
     * Carries six message arguments, more than any other code here, in the order listed.
     */
    public final static HandleIdWizardExtOperationStatus MULTIPLE_FOREIGN_REFERENCES(String _ecuCPdu, String _ownHidPath, String _modType1, String _conName1, String _modType2, String _conName2) {
        return new HandleIdWizardExtOperationStatus(
                CODE_MULTIPLE_FOREIGN_REFERENCES, 2,
                new Object[] { _ecuCPdu, _ownHidPath, _modType1, _conName1, _modType2, _conName2 }, false);
    }
    public final static HandleIdWizardExtOperationStatus ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND(String _foreignEcuCPdu, String _foreignName) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND, 2,
                new Object[] { _foreignEcuCPdu, _foreignName }, false);
    }
    public final static HandleIdWizardExtOperationStatus ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE(String _handleIdPath) {
        return new HandleIdWizardExtOperationStatus(
                CODE_ZCO_ROUTING_PATH_CFG_MULTIPLE_TIMES_DISABLE, 2,
                new Object[] { _handleIdPath }, false);
    }
    /**
     * Severity 4 here matches the value registered for CODEPREFIX + "_12".
     */
    public final static HandleIdWizardExtOperationStatus CAN_HOH_IDS_NO_CC_IDS(String _hohHandleIdPath, String _ccHandleIdPath) {
        return new HandleIdWizardExtOperationStatus(
                CODE_CAN_HOH_IDS_NO_CC_IDS, 4,
                new Object[] { _hohHandleIdPath, _ccHandleIdPath }, false);
    }
}
