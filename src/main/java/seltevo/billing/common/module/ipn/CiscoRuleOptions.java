/*
 * Deprecated alias adding nothing to the ipn module CiscoRuleOptions it extends.
 */
package seltevo.billing.common.module.ipn;

@Deprecated
public class CiscoRuleOptions extends ru.seltevo.bgbilling.modules.ipn.common.CiscoRuleOptions {
}
