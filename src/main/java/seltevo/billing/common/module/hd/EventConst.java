/*
 * Deprecated alias adding nothing to the hd module EventConst it extends.
 */
package seltevo.billing.common.module.hd;

@Deprecated
public class EventConst extends ru.seltevo.bgbilling.modules.hd.common.EventConst {
}
