/*
 * Deprecated alias adding nothing to the card module CardActionConst it extends.
 */
package seltevo.billing.common.module.card;

@Deprecated
public class CardActionConst extends ru.seltevo.bgbilling.modules.card.common.CardActionConst {
}
