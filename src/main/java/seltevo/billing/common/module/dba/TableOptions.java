/*
 * Deprecated alias adding nothing to the dba module TableOptions it extends.
 */
package seltevo.billing.common.module.dba;

@Deprecated
public class TableOptions extends ru.seltevo.bgbilling.modules.dba.common.TableOptions {
}
