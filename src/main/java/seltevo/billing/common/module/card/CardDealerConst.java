/*
 * Deprecated alias adding nothing to the card module CardDealerConst it extends.
 */
package seltevo.billing.common.module.card;

@Deprecated
public class CardDealerConst extends ru.seltevo.bgbilling.modules.card.common.CardDealerConst {
}
