/*
 * Holds one payment: its date and amount, the contract it belongs to with that contract's title
 * and comment, the payment type title, and card data kept as strings. JsoneableModel reads and
 * writes the private fields directly, not through the accessors, so the field names here are the
 * JSON keys, and fields of any superclass below Object are included too.
 */
package ru.seltevo.bgbilling.plugins.sbpilot.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Contractable;
import ru.seltevo.common.model.Id;

public class SbPilotPayment extends Id implements JsoneableModel, Contractable {

    /**
     * Written to JSON as Date.toString text and read back from that same text form by setField.
     */
    private Date date;
    /**
     * A JSON number under this key is turned into BigDecimal through its string form, so 12.5
     * becomes BigDecimal 12.5.
     */
    private BigDecimal summa;

    private String paymentComment;
    /**
     * Kept as int for the Contractable accessors below; fromJson can set it only when the JSON
     * value arrives as an Integer.
     */
    private int contractId;
    private String contractTitle;
    private String paymentTypeTitle;
    private String contractComment;
    /**
     * The card fields get no conversion in setField, so a JSON number under one of these keys is
     * rejected by Field.set and skipped.
     */
    private String cardnum;
    private String carddate;
    private String authcode;
    private String internalnum;
    private String cardtype;

    public String getContractComment() {
        return contractComment;
    }
    public void setContractComment(String contractComment) {
        this.contractComment = contractComment;
    }

    public void setPaymentComment(String paymentComment) {
        this.paymentComment = paymentComment;
    }
    public String getPaymentComment() {
        return paymentComment;
    }

    public void setSumma(BigDecimal summa) {
        this.summa = summa;
    }
    public BigDecimal getSumma() {
        return summa;
    }

    @Override
    public int getContractId() {
        return contractId;
    }
    @Override
    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public void setDate(Date date) {
        this.date = date;
    }
    public Date getDate() {
        return date;
    }

    public String getContractTitle() {
        return contractTitle;
    }
    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    public String getPaymentTypeTitle() {
        return paymentTypeTitle;
    }
    public void setPaymentTypeTitle(String paymentTypeTitle) {
        this.paymentTypeTitle = paymentTypeTitle;
    }

    public String getCardnum() {
        return cardnum;
    }
    public void setCardnum(String cardnum) {
        this.cardnum = cardnum;
    }

    public String getCarddate() {
        return carddate;
    }
    public void setCarddate(String carddate) {
        this.carddate = carddate;
    }

    public String getAuthcode() {
        return authcode;
    }
    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public String getInternalnum() {
        return internalnum;
    }
    public void setInternalnum(String internalnum) {
        this.internalnum = internalnum;
    }

    public String getCardtype() {
        return cardtype;
    }
    public void setCardtype(String cardtype) {
        this.cardtype = cardtype;
    }

}
