/*
 * Stand-in for the host tool's API (not the host's code): builds statuses of one type.
 */
package lorlara.tresos.lib2.util;

import lorlara.tresos.lib2.api.log.APIOperationStatus;

import java.util.Date;

public interface IOperationStatusFactory<T extends APIOperationStatus> {

    T newStatus(String code, Object[] arguments);

    T newStatus(String code, Object[] arguments, Date timestamp);
}
