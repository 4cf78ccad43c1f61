/*
 * Web service endpoint interface for the cash register plugin. It covers binding to a registrator
 * with a password, printing, cancelling, repeating and returning checks, reports, raw commands,
 * and paged queue and log listings of payments. Every method may throw BGException. All of them
 * except logTableOnlyId, the three batch print methods and posMappingList also declare
 * BGPrinterNotloggedMessageException.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;

/**
 * Registers Id, IdTitle, Payment and ArrayList so JAXB can bind them inside the generic Result and
 * List types used below.
 */
@WebService
@XmlSeeAlso( { Id.class, IdTitle.class, Payment.class, ArrayList.class } )
public interface CashcheckService
{
	// bindPrinter and helloPrinter take the same registrator id and password pair.
	@WebMethod
	void bindPrinter( @WebParam( name = "registratorId" ) int registratorId, @WebParam( name = "password" ) String password )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void buzzer()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void cancelCheck()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void openDay()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	String closeCheckFix( @WebParam( name = "summa" ) BigDecimal summa )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void continuePrint()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void divReport()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	String getCurrentPrinter()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	String getRegistratorStatus()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void helloPrinter( @WebParam( name = "registratorId" ) int registratorId, @WebParam( name = "password" ) String password )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	// Takes a list of payment ids and one sum, and returns the PrintCheckData built for them.
	@WebMethod
	PrintCheckData printCheck( @WebParam( name = "paymentIds" ) List<Integer> paymentIds, @WebParam( name = "summa" ) BigDecimal summa )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void printText( @WebParam( name = "text" ) String text )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	// Filters by period and printer id, pages through the given Page, and returns the payments
	// wrapped in Result.
	@WebMethod
	Result<Payment> queueTable( @WebParam( name = "period" ) Period period, @WebParam( name = "page" ) Page page, @WebParam( name = "printerId" ) int printerId )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	Result<IdTitle> registratorList()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void repeatCheck()
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	// Both return methods yield PrintCheckData: one starts from a payment id, the other from a
	// charge id.
	@WebMethod
	PrintCheckData returnCheckPayment( @WebParam( name = "paymentId" ) int paymentId )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	PrintCheckData returnCheckCharge( @WebParam( name = "chargeId" ) int chargeId )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	// The command is passed as a hexdump string, and the result comes back as a String.
	@WebMethod
	String sendPureCommand( @WebParam( name = "hexdump" ) String hexdump )
			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	@WebMethod
	void XReport()
			throws BGPrinterNotloggedMessageException, BGMessageException,
			BGException;

	@WebMethod
	void ZReport()
			throws BGPrinterNotloggedMessageException, BGMessageException,
			BGException;


	// logTable through printCheckErrorAsIs carry no @WebMethod, which JAX-WS treats as optional on
	// an endpoint interface. erroredType is a boxed Boolean and so may be null, unlike the int
	// filters.
	Result<Payment> logTable( @WebParam( name = "cids" ) Set<Integer> cids,
							  @WebParam( name = "printerId" ) int printerId,
							  @WebParam( name = "checkType" ) int checkType,
							  @WebParam( name = "erroredType" ) Boolean erroredType,
							  @WebParam( name = "posMapping" ) String posMapping,
							  @WebParam( name = "period" ) Period period,
							  @WebParam( name = "page" ) Page page )

			throws BGPrinterNotloggedMessageException, BGMessageException, BGException;

	// Takes the same filters as logTable but no Page, and returns a plain list of Integer ids
	// instead of Payment objects.
	List<Integer> logTableOnlyId( @WebParam( name = "cids" ) Set<Integer> cids,
								  @WebParam( name = "printerId" ) int printerId,
								  @WebParam( name = "checkType" ) int checkType,
								  @WebParam( name = "erroredType" ) Boolean erroredType,
								  @WebParam( name = "posMapping" ) String posMapping,
								  @WebParam( name = "period" ) Period period )

			throws BGException;

	// Each batch print method returns a single String. printCheckBatchAuto takes payment ids,
	// while the other two take log ids.
	String printCheckBatchAuto( @WebParam( name = "paymentIds" )List<Integer> paymentIds )
			throws BGMessageException, BGException;

	String printCheckErrorDyncode( @WebParam( name = "logIds" )List<Integer> logIds )
			throws BGMessageException, BGException;

	String printCheckErrorAsIs( @WebParam( name = "logIds" )List<Integer> logIds )
			throws BGMessageException, BGException;

	@WebMethod
	List<String> posMappingList()
			throws BGException;
}
