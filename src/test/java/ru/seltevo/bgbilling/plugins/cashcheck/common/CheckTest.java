/*
 * Checks how a fiscal check becomes plines, the flat list of text lines sent to a cash server, and
 * checks the byte-level TLV helpers. One test starts a cash server process with the emulator
 * driver and sends it a built check through the command client. The others compare plines by hand,
 * pass a payment's check data through Java serialization, and clone a printer setup.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.Preferences;
import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;

public class CheckTest
{
	/** The billing side sends a check to the cash server: check pass clientsumma plines; the emulator answers the change. */
	@Test
	public void checkIsSentToCashServer() throws Exception
	{
		Check check = new Check( Check.Type.PAYMENT );
		check.addString( "Договор 12/34" );
		check.addPayment( new BigDecimal( "700.50" ), "Интернет", 1 );
		// The two items total 750.00, and both replies below are measured against that total.
		check.addPayment( new BigDecimal( "49.50" ), "ТВ", 2, null, null, 3 );
		check.setTax( 1 );
		check.setPaymentType( 0 );
		check.setCustomerEmail( "client@example.org" );

		try( CashServerProcess server = new CashServerProcess( "ru.seltevo.frk.driver.emu.Driver", new HashMap<String, String>() );
			 CmdProtocolClient client = server.client() )
		{
			// The client pays 1000 against 750.00, so the emulator accepts the check and replies
			// with the change, 250.00. The reply also serves as the failure message if send
			// returns false.
			assertTrue( client.getReply(), client.send( "check", "30", "1000", check.getPlines() ) );
			assertEquals( "250.00", client.getReply() );

			// 500 is less than the total, so send returns false and the reply carries the
			// emulator's text for an underpaid check.
			assertFalse( client.send( "check", "30", "500", check.getPlines() ) );
			assertTrue( client.getReply(), client.getReply().contains( "меньше суммы чека" ) );
		}
	}

	@Test
	public void plinesLayout()
	{
		Check check = new Check( Check.Type.PAYMENTREFUND );
		check.addString( "a\nb" );
		// The sum 1E+2 comes out as plain 100 and the missing name as NULL. The fourth argument
		// adds a PAYMETHOD_ITEM pair.
		check.addPayment( new BigDecimal( "1E+2" ), null, 3, 4, null );
		check.setOnlyElCheck( true );
		check.setTag( 1008, new byte[] { 0x0A, (byte)0xFF } );
		check.setDocumentId( 7 );

		// Entries are closed by an empty line, and the newline inside the string turns into a
		// space. The custom tag is written as its number, a semicolon and its bytes in quoted hex.
		assertEquals( Arrays.asList( "STRING", "a b", "", "100", "NULL", "3", "PAYMETHOD_ITEM", "4", "",
			"ONLYELCHECK", "TRUE", "", "CHECKTYPE", "PAYMENTREFUND", "", "DOCUMENTID", "7", "",
			"CUSTOMTAG", "1008;\"0x0AFF\"", "" ), check.getPlines() );
	}

	@Test( expected = BGRuntimeException.class )
	public void paymentWithoutSumIsRejected()
	{
		// A null sum throws BGRuntimeException rather than adding lines.
		new Check().addPayment( null, "x", 1 );
	}

	@Test
	public void tlv()
	{
		// Tag and length are two bytes each, low byte first, and the value follows. So 1000 is
		// 0x03E8 and is written E8 03, then comes length 2, then -1 as FF FF.
		byte[] tax = Check.TLV( 1000, -1, 2 );
		assertArrayEquals( new byte[] { (byte)0xE8, 0x03, 0x02, 0x00, (byte)0xFF, (byte)0xFF }, tax );
		// A string value is encoded in the named charset; the two characters give a length of 2
		// here.
		byte[] name = Check.TLV( 1227, "Ив", "cp866" );
		assertArrayEquals( new byte[] { (byte)0xCB, 0x04, 0x02, 0x00, (byte)0x88, (byte)0xA2 }, name );
		// Two 6-byte TLVs give 12 bytes, so the combined block is as long as its two parts.
		assertEquals( 12, Check.STLV( tax, name ).length );
	}

	/** A queued payment keeps its check data through serialization; a printer copy keeps its settings. */
	@Test
	public void paymentAndPrinterCarryTheirData() throws Exception
	{
		Check check = new Check( Check.Type.PAYMENT );
		check.addPayment( BigDecimal.TEN, "x", 1 );
		Payment payment = new Payment();
		payment.setCheckData( check.getCheckData() );
		payment.setCheckType( check.getCheckType() );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The payment is written to a byte stream and read back, so the copy holds only what
		// serialization kept.
		new ObjectOutputStream( bytes ).writeObject( payment );
		Payment copy = (Payment)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
		// The check data is the plines joined by newlines. With no setDocumentId call, the
		// document id is the text not-set-documentId.
		assertEquals( "10\nx\n1\nCHECKTYPE\nPAYMENT\n\nDOCUMENTID\nnot-set-documentId\n\n", copy.getCheckData() );
		assertEquals( Check.Type.PAYMENT, copy.getCheckType() );

		Printer printer = new Printer();
		printer.setId( 3 );
		printer.setFiscalizatorType( Printer.FiscalizatorType.cashcheckserver );
		printer.setConfig( new Preferences( Collections.singletonMap( "cashcheckserver.timeout", "15" ) ) );
		// The clone is a separate object, yet it still returns the source's id, type and config
		// value.
		Printer clone = printer.clone();
		assertNotSame( printer, clone );
		assertEquals( 3, clone.getId() );
		assertEquals( Printer.FiscalizatorType.cashcheckserver, clone.getFiscalizatorType() );
		assertEquals( 15, clone.getConfig().getInt( "cashcheckserver.timeout", 0 ) );
	}
}
