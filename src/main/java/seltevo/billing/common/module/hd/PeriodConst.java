/*
 * Deprecated alias adding nothing to the hd module PeriodConst it extends.
 */
package seltevo.billing.common.module.hd;

@Deprecated
public class PeriodConst extends ru.seltevo.bgbilling.modules.hd.common.PeriodConst {
}
