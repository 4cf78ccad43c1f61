/*
 * Deprecated alias adding nothing to the ipn module DlinkRuleOptions it extends.
 */
package seltevo.billing.common.module.ipn;

@Deprecated
public class DlinkRuleOptions extends ru.seltevo.bgbilling.modules.ipn.common.DlinkRuleOptions {
}
