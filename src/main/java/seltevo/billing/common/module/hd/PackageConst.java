/*
 * Deprecated alias adding nothing to the hd module PackageConst it extends.
 */
package seltevo.billing.common.module.hd;

@Deprecated
public class PackageConst extends ru.seltevo.bgbilling.modules.hd.common.PackageConst {
}
