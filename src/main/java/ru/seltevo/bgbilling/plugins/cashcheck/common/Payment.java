/*
 * Holds the data of one payment as plain mutable fields with getters and setters, together with
 * the receipt state attached to it: check data, check type, print mode, pending id, fiscal data
 * and last error. Each older accessor spelled with "ID", and getId/setId, reads or writes the same
 * field as its "Id" counterpart, so callers can use either spelling. Nothing is validated or
 * derived here: every value is stored and returned exactly as given.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.util.DebugUtils;

/**
 * Контейнер данных об одном платеже
 */
public class Payment implements Serializable 
{
	/**
	 * Kept apart from paymentId, with its own accessors; setting one never changes the other.
	 */
	private int logId;
	
	private int paymentId;
	
	private int paymentTypeId;

	private Date date;
	
	private int contractId;
	
	/**
	 * Stored as given, with no rounding or scale applied, so the caller decides the precision of
	 * the amount.
	 */
	private BigDecimal summa;
	
	private int userId;
	
	/**
	 * Starts as an empty string, so getComment returns "" until setComment runs; setComment stores
	 * whatever it gets, null included.
	 */
	private String comment = "";
	
	private String contractTitle;
	
	private String paymentTypesTitle;
	
	private Date queueDate;
	
	/**
	 * Комментарий договора
	 */
	private String contractComment;

	private int posId;

	// данные чека
	private String checkData;
	private String lastError;
	private Check.Type checkType;

	private String printMode;

	private String pendingId;

	private String fiscalData;
	
	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	/**
	 * Returns paymentId, the same field as getPaymentId, so a value set through either setter is
	 * visible here.
	 */
	@Deprecated
	public int getId()
	{
		return paymentId;
	}

	/**
	 * Writes the same paymentId field as setPaymentId; whichever setter runs last decides the
	 * value.
	 */
	@Deprecated
	public void setId(int paymentId)
	{
		this.paymentId = paymentId;
	}
	
	public int getPaymentTypeId()
	{
		return paymentTypeId;
	}

	/**
	 * Same field as getPaymentTypeId under the older spelling.
	 */
	@Deprecated
	public int getPaymentTypeID()
	{
		return paymentTypeId;
	}

	public void setPaymentTypeId(int paymentTypeId)
	{
		this.paymentTypeId = paymentTypeId;
	}

	@Deprecated
	public void setPaymentTypeID(int paymentTypeId)
	{
		this.paymentTypeId = paymentTypeId;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	/**
	 * Writes the same userId field as setUserId.
	 */
	@Deprecated
	public void setUserID( int userId )
	{
		this.userId = userId;
	}

	public void setSumma(BigDecimal summa)
	{
		this.summa = summa;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}

	/**
	 * Writes the same contractId field as setContractId.
	 */
	@Deprecated
	public void setContractID(int contractId)
	{
		this.contractId = contractId;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}
	
	public Date getDate()
	{
		return this.date;
	}

	public int getContractId()
	{
		return contractId;
	}

	@Deprecated
	public int getContractID() {
		return contractId;
	}

	public BigDecimal getSumma()
	{
		return summa;
	}
	
	public int getUserId()
	{
		return userId;
	}

	@Deprecated
	public int getUserID()
	{
		return userId;
	}
	
	public String getComment()
	{
		return this.comment;
	}
	
	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle(String contractTitle)
	{
		this.contractTitle = contractTitle;
	}
	
	public String getPaymentTypesTitle()
	{
		return paymentTypesTitle;
	}
	
	public void setPaymentTypesTitle(String paymentTypesTitle)
	{
		this.paymentTypesTitle = paymentTypesTitle;
	}

	public Date getQueueDate() {
		return queueDate;
	}

	public void setQueueDate(Date queueDate) {
		this.queueDate = queueDate;
	}

	public int getPosId()
	{
		return posId;
	}

	/**
	 * Returns posId, shared with getPosId and both setters.
	 */
	@Deprecated
	public int getPosID()
	{
		return posId;
	}

	public void setPosId(int posId)
	{
		this.posId = posId;
	}

	@Deprecated
	public void setPosID(int posId)
	{
		this.posId = posId;
	}

	/**
	 * Delegates to DebugUtils.dumpObject with the whole payment, so the format of the text is
	 * decided there and not here.
	 */
	@Override
	public String toString()
	{
		return DebugUtils.dumpObject( this );
	}

	public String getCheckData()
	{
		return checkData;
	}

	public void setCheckData( String checkData )
	{
		this.checkData = checkData;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public Check.Type getCheckType() {
		return checkType;
	}

	public void setCheckType(Check.Type checkType) {
		this.checkType = checkType;
	}

	public String getPrintMode() {
		return printMode;
	}

	public void setPrintMode(String printMode) {
		this.printMode = printMode;
	}

	public String getPendingId() {
		return pendingId;
	}

	public void setPendingId(String pendingId) {
		this.pendingId = pendingId;
	}

	public String getFiscalData() { return fiscalData; }

	public void setFiscalData(String fiscalData) { this.fiscalData = fiscalData; }

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	public int getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

}
