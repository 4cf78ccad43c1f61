/*
 * Carries one payment transaction record as a mutable bean that extends Id: payment and contract
 * ids, creation and transaction dates, sum, external transaction id, contract title and comment,
 * status and an autopayment flag. Getters marked @XmlAttribute are bound by JAXB as XML
 * attributes. toString takes the text built by Id and extends it with the transaction fields in a
 * JSON-like form.
 */
package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.Id;

public class BGAbstractTransaction extends Id
{
	private int paymentId;
	private int contractId;
	private Date createDate;
	private Date transactionDate;
	private BigDecimal sum;
	private String transactionId;
	private String contractTitle;
	private String contractComment;
	private String status;
	private boolean autopayment;

	/**
	 * Starts both ids at -1 and the sum at zero. An unfilled record therefore has a non-null sum,
	 * while its dates, strings and status stay null until set.
	 */
	public BGAbstractTransaction()
	{
		paymentId = -1;
		contractId = -1;
		createDate = null;
		transactionDate = null;
		status = null;
		transactionId = null;
		contractTitle = null;
		contractComment = null;
		sum = BigDecimal.ZERO;
		autopayment = false;
	}

	@XmlAttribute
	public int getContractId()
	{
		return contractId;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}

	@XmlAttribute
	public int getPaymentId()
	{
		return paymentId;
	}

	public void setPaymentId(int paymentId)
	{
		this.paymentId = paymentId;
	}

	@XmlAttribute
	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	@XmlAttribute
	public Date getTransactionDate()
	{
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	@XmlAttribute
	public String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	@XmlAttribute
	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle(String contractTitle)
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment(String contractComment)
	{
		this.contractComment = contractComment;
	}

	@XmlAttribute
	public BigDecimal getSum()
	{
		return sum;
	}

	public void setSum(BigDecimal sum)
	{
		this.sum = sum;
	}

	@XmlAttribute
	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public boolean isAutopayment()
	{
		return autopayment;
	}

	public void setAutopayment(boolean autopayment)
	{
		this.autopayment = autopayment;
	}

	@Override
	public String toString()
	{
		// Cuts the last two characters off the Id text so the fields below are spliced in before
		// the ' }' appended at the end. A base text shorter than two characters makes setLength
		// throw.
		StringBuilder result = new StringBuilder(super.toString());
		result.setLength(result.length() - 2);

		result.append(", \"paymentId\" : ");
		result.append(this.getPaymentId());

		result.append(", \"contractId\" : ");
		result.append(this.getContractId());

		result.append(", \"contractTitle\" : ");
		// Strings, dates and the sum are quoted without escaping, dates use Date.toString, and
		// null prints as a bare null. contractComment and autopayment are not included.
		result.append(this.contractTitle==null?"null":"\""+this.contractTitle+"\"");

		result.append(", \"createDate\" : ");
		result.append(this.createDate==null?"null":"\""+this.createDate+"\"");

		result.append(", \"transactionId\" : ");
		result.append(this.transactionId==null?"null":"\""+this.transactionId+"\"");

		result.append(", \"transactionDate\" : ");
		result.append(this.transactionDate==null?"null":"\""+this.transactionDate+"\"");

		result.append(", \"sum\" : ");
		result.append(this.sum==null?"null":"\""+this.sum+"\"");

		result.append(", \"status\" : ");
		result.append(this.status==null?"null":"\""+this.status+"\"");

		result.append(" }");

		return result.toString();
	}
}
