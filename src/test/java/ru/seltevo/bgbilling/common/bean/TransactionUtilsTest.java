/*
 * Checks two bean helpers: setMinMaxSum, which writes formatted sum limits into a map, and the
 * text form of a transaction.
 */
package ru.seltevo.bgbilling.common.bean;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.common.Preferences;

public class TransactionUtilsTest
{
	@Test
	public void minMaxSumFromSetupOrDefault()
	{
		Map<String, Object> velocity = new HashMap<String, Object>();
		// Only "sum.min" is present, so the minimum comes from the settings as 10.5 and the
		// maximum falls back to the 15000 default; both are stored with two decimals under sumMin
		// and sumMax.
		TransactionUtils.setMinMaxSum( new Preferences( Collections.singletonMap( "sum.min", "10.5" ) ), velocity,
			"sum.min", 1, "sum.max", 15000 );
		assertEquals( "10.50", velocity.get( "sumMin" ) );
		assertEquals( "15000.00", velocity.get( "sumMax" ) );
	}

	@Test
	public void transactionToString()
	{
		BGAbstractTransaction transaction = new BGAbstractTransaction();
		transaction.setId( 5 );
		transaction.setPaymentId( 7 );
		transaction.setContractTitle( "Д-1" );
		transaction.setSum( BigDecimal.TEN );
		// Fields that were never set print as null, except contractId, which shows -1; the sum is
		// printed as quoted text.
		assertEquals( "{ \"id\" : 5, \"paymentId\" : 7, \"contractId\" : -1, \"contractTitle\" : \"Д-1\", \"createDate\" : null,"
			+ " \"transactionId\" : null, \"transactionDate\" : null, \"sum\" : \"10\", \"status\" : null }", transaction.toString() );
	}
}
