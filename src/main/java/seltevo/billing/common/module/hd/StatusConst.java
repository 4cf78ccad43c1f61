/*
 * Deprecated alias adding nothing to the hd module StatusConst it extends.
 */
package seltevo.billing.common.module.hd;

@Deprecated
public class StatusConst extends ru.seltevo.bgbilling.modules.hd.common.StatusConst {

}
