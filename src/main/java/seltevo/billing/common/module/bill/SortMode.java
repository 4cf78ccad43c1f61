/*
 * Deprecated alias adding nothing to the bill module SortMode it extends.
 */
package seltevo.billing.common.module.bill;

@Deprecated
public class SortMode extends ru.seltevo.bgbilling.modules.bill.common.SortMode {
}
