/*
 * Deprecated alias adding nothing to the ipn module IPNContractStatus it extends.
 */
package seltevo.billing.common.module.ipn;

@Deprecated
public class IPNContractStatus extends ru.seltevo.bgbilling.modules.ipn.common.IPNContractStatus {
}
