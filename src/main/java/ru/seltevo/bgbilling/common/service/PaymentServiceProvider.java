/*
 * Defines a payment provider offered as a web service. beginTransaction and endTransaction take a
 * contract id and an amount, plus url, mode and params holders that travel both ways, so an
 * implementation reads the caller's values and may replace them. The autopayment calls are
 * optional: by default they refuse or return nothing until an implementation overrides them.
 */
package ru.seltevo.bgbilling.common.service;

import java.math.BigDecimal;

import javax.jws.WebParam;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.common.model.MapHolder;

/**
 * Lists both ContractAutopaymentMode subclasses so JAXB can bind whichever concrete mode is passed
 * as autopaymentChoice.
 */
@XmlSeeAlso({ContractAutopaymentMode.ContractAutopaymentModeAuto.class, ContractAutopaymentMode.ContractAutopaymentModePeriodic.class})
public interface PaymentServiceProvider
{
	void beginTransaction(
			@WebParam( name = "contractId" )
			int contractId,
			@WebParam( name = "amount" )
			BigDecimal amount,
			@WebParam( name = "url", mode = WebParam.Mode.INOUT )
			Holder<String> url,
			@WebParam( name = "mode", mode = WebParam.Mode.INOUT )
			Holder<String> mode,
			@WebParam( name = "params", mode = WebParam.Mode.INOUT )
			Holder<MapHolder<String,String>> params
		) throws BGException, BGMessageException, BGIllegalArgumentException, BGIllegalAccessException;

	// Takes the same arguments and holders as beginTransaction, plus the chosen autopayment mode.
	default void beginAutopaymentTransaction(
			@WebParam( name = "contractId" )
			int contractId,
			@WebParam( name = "amount" )
			BigDecimal amount,
			@WebParam( name = "url", mode = WebParam.Mode.INOUT )
			Holder<String> url,
			@WebParam( name = "mode", mode = WebParam.Mode.INOUT )
			Holder<String> mode,
			@WebParam( name = "params", mode = WebParam.Mode.INOUT )
			Holder<MapHolder<String,String>> params,
			@WebParam( name = "autopaymentMode" )
			ContractAutopaymentMode autopaymentChoice
		) throws BGException, BGMessageException, BGIllegalArgumentException, BGIllegalAccessException
	{
		// Providers without autopayment inherit this default, so callers get
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	void endTransaction(
			@WebParam( name = "contractId" )
			int contractId,
			@WebParam( name = "amount" )
			BigDecimal amount,
			@WebParam( name = "url", mode = WebParam.Mode.INOUT )
			Holder<String> url,
			@WebParam( name = "mode", mode = WebParam.Mode.INOUT )
			Holder<String> mode,
			@WebParam( name = "params", mode = WebParam.Mode.INOUT )
			Holder<MapHolder<String,String>> params
		) throws BGException, BGMessageException, BGIllegalArgumentException, BGIllegalAccessException;

	default Autopayment autopaymentGet(
			@WebParam( name = "contractId" )
			int contractId
		) throws BGException, BGMessageException, BGIllegalArgumentException, BGIllegalAccessException
	{
		// Returns null by default, so callers need a null check before using the result.
		return null;
	}

	default void autopaymentDeactivate(
			@WebParam( name = "contractId" )
			int contractId
		) throws BGException, BGMessageException, BGIllegalArgumentException, BGIllegalAccessException
	{
		// Deactivation is refused with UnsupportedOperationException unless an implementation
		// overrides this.
		throw new UnsupportedOperationException();
	}
}
