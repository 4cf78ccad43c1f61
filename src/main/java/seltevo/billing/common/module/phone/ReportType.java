/*
 * Deprecated alias adding nothing to the phone module ReportType it extends.
 */
package seltevo.billing.common.module.phone;

@Deprecated
public class ReportType extends ru.seltevo.bgbilling.modules.phone.common.ReportType {
}
