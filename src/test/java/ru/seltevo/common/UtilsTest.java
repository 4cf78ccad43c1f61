package ru.seltevo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.util.BGMoney;

public class UtilsTest
{
	enum Mode implements ListItem
	{
		ON( 1 ), OFF( 2 );

		private final int id;

		Mode( int id )
		{
			this.id = id;
		}

		@Override
		public int getId()
		{
			return id;
		}
	}

	/** Hex text and byte arrays, in both directions, and big-endian numbers from bytes. */
	@Test
	public void hexAndBytes()
	{
		byte[] bytes = { (byte)0xDE, (byte)0xAD, 0x01, 0x00 };
		assertEquals( "DEAD0100", Utils.bytesToHexString( bytes ) );
		assertEquals( "DE AD 01 00", Utils.bytesToString( bytes ) );
		assertArrayEquals( bytes, Utils.hexStringToBytes( "DE AD 01 00" ) );
		assertArrayEquals( bytes, Utils.hexStringToBytes( "DEAD0100" ) );
		assertArrayEquals( new byte[] { 0x0A, (byte)0xBC }, Utils.stringToBytes( "ABC", null ) );
		assertNull( Utils.hexStringToBytes( " " ) );
		assertEquals( 0xDEAD0100, Utils.convertBytesToInt( bytes ) );
		assertEquals( 0, Utils.convertBytesToInt( new byte[] { 1, 2 } ) );
		assertEquals( 0x0102030405060708L, Utils.convertBytesToLong( new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 } ) );
		assertEquals( "900150983CD24FB0D6963F7D28E17F72", Utils.getDigest( "abc", "UTF-8" ) );
	}

	/** A zero byte cuts the tail, also when it is the first byte; no zero keeps the array. */
	@Test
	public void removeZeroTail()
	{
		assertArrayEquals( new byte[] { 1, 2 }, Utils.removeZeroTail( new byte[] { 1, 2, 0, 0 } ) );
		assertArrayEquals( new byte[0], Utils.removeZeroTail( new byte[] { 0, 1, 2 } ) );
		byte[] noZero = { 1, 2 };
		assertSame( noZero, Utils.removeZeroTail( noZero ) );
	}

	/** Values and ranges become a bit mask and back; repeated values set a bit once. */
	@Test
	public void packAndUnpackValues()
	{
		assertEquals( 14L, Utils.packValues( Arrays.asList( "2-4", "3", "x" ), 1 ) );
		assertEquals( 0b101L, Utils.packValues( Arrays.asList( "0", "2", "2" ), 0 ) );
		assertEquals( "2-4", Utils.unpackValues( 14L, 1 ) );
		assertEquals( "0,2", Utils.unpackValues( 0b101L, 0 ) );
		assertEquals( "*", Utils.unpackValues( 0, 0 ) );
	}

	/** A mask with bit 62 set ends; bit 63 survives the round trip; a bad hex token gives null; a number converts to text. */
	@Test( timeout = 5000 )
	public void highBitsBadHexAndConvert()
	{
		assertEquals( "62", Utils.unpackValues( 1L << 62, 0 ) );
		assertEquals( "0,63", Utils.maskToEnum( Utils.enumToMask( "0,63" ) ) );
		assertNull( Utils.hexStringToBytes( "DE XY" ) );
		assertEquals( "5", Utils.convert( (Object)5, String.class ) );
	}

	/** Number parsing with defaults, lists, money formatting with half-up rounding, and HTML escaping. */
	@Test
	public void numbersAndStrings()
	{
		assertEquals( 12, Utils.parseInt( " 12".trim() ) );
		assertEquals( -1, Utils.parseInt( "1.5", -1 ) );
		assertEquals( 5L, Utils.parseLong( null, 5L ) );
		assertEquals( 2.5, Utils.parseDouble( "2.5", 0 ), 0 );
		assertTrue( Utils.parseBoolean( "on" ) );
		assertFalse( Utils.parseBoolean( "2" ) );
		assertEquals( Arrays.asList( 1, 0, 3 ), Utils.toIntegerList( "1, x,3" ) );
		assertEquals( Arrays.asList( "a", "b" ), Utils.toList( "a;b", ";" ) );
		assertEquals( "", Utils.maskNull( (String)null ) );
		assertEquals( "10.13", Utils.formatBigDecimalSumm( new BigDecimal( "10.125" ) ) );
		assertEquals( "0.00", Utils.formatBigDecimalSumm( null ) );
		assertEquals( "1.0", Utils.formatBigDecimal( new BigDecimal( "0.95" ), 1 ) );
		assertEquals( "&lt;a href=&quot;x&quot;&gt;&amp;&#39;\n", Utils.escapeHTML( "<a href=\"x\">&'\u0001\n" ) );
		assertSame( Mode.OFF, Utils.getListItemEnumFromId( Mode.class, 2 ) );
		assertSame( Mode.ON, Utils.getListItemEnumFromId( Mode.class, 9, Mode.ON ) );
	}

	/** Money in hundredths: string forms, rounding of doubles, truncating products. */
	@Test
	public void money()
	{
		assertEquals( "12.50", new BGMoney( "12.50" ).toString() );
		assertEquals( "-12.05", new BGMoney( -1205 ).toString() );
		assertEquals( new BGMoney( 1200 ), new BGMoney( "12" ) );
		assertEquals( "0.10", new BGMoney( 0.1 ).toString() );
		assertEquals( "1.23", new BGMoney( new BigDecimal( "1.239" ) ).toString() );
		assertEquals( "3.37", new BGMoney( "1.50" ).multiply( new BGMoney( "2.25" ) ).toString() );
		assertEquals( new BigDecimal( "3.75" ), new BGMoney( "1.50" ).add( new BGMoney( "2.25" ) ).toBigDecimal() );
		assertTrue( new BGMoney( "-1.00" ).compareTo( BGMoney.ZERO ) < 0 );
		for( String bad : new String[] { "12.5", "1-2", "1,00" } )
		{
			try
			{
				new BGMoney( bad );
				fail( bad );
			}
			catch( NumberFormatException e )
			{
			}
		}
	}

	/** Date helpers of both date APIs; unparseable text gives null. */
	@Test
	public void dates()
		throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
		Date date = format.parse( "29.02.2024 13:45:10" );
		assertEquals( "29.02.2024 13:45:10", TimeUtils.format( date, "dd.MM.yyyy HH:mm:ss" ) );
		assertEquals( date, TimeUtils.parseDate( "29.02.2024 13:45:10", "dd.MM.yyyy HH:mm:ss" ) );
		assertNull( TimeUtils.parseDate( "xx", "dd.MM.yyyy" ) );
		assertEquals( 2024, TimeUtils.parseCalendar( "01.03.2024", new SimpleDateFormat( "dd.MM.yyyy" ) ).get( Calendar.YEAR ) );
		assertNull( TimeUtils.parseCalendar( "", new SimpleDateFormat( "dd.MM.yyyy" ) ) );
		assertEquals( format.parse( "29.02.2024 00:00:00" ), TimeUtils.convertStringToDate( "29.02.2024" ) );
		// a day is before another only when it is an earlier day; an open date is never before
		assertFalse( TimeUtils.dateBefore( date, format.parse( "29.02.2024 23:00:00" ) ) );
		assertTrue( TimeUtils.dateBefore( date, format.parse( "01.03.2024 00:00:01" ) ) );
		assertFalse( TimeUtils.dateBefore( null, date ) );
		LocalDateTime local = TimeUtils.convertDateToLocalDateTime( date );
		assertEquals( LocalDateTime.of( 2024, 2, 29, 13, 45, 10 ), local );
		assertEquals( date, TimeUtils.convertLocalDateTimeToCalendar( local ).getTime() );
		assertNull( TimeUtils.convertLocalDateTimeToCalendar( null ) );

		assertEquals( LocalDate.of( 2024, 2, 29 ), DateTimeUtils.parseLocalDate( "29.02.2024", DateTimeUtils.DATE_FORMAT_PATTERN_DDMMYYYY ) );
		assertNull( DateTimeUtils.parseLocalDate( "30.02.2024x", "dd.MM.yyyy" ) );
		assertEquals( "", DateTimeUtils.format( null, "dd.MM.yyyy" ) );
		assertEquals( LocalDate.of( 2024, 2, 29 ), DateTimeUtils.toLocalDate( date ) );

		Period period = Utils.parsePeriod( "2024-01-01", "bad", null );
		assertEquals( format.parse( "01.01.2024 00:00:00" ), period.getDateFrom() );
		assertNull( period.getDateTo() );
		assertNull( Utils.parsePeriod( null, null, null ) );
	}

	/** Unsigned reads and writes of buffers, and the field-based serial version. */
	@Test
	public void buffersAndSerial()
	{
		ByteBuffer buffer = ByteBuffer.allocate( 7 );
		ByteBufferUtils.putUnsignedByte( buffer, 0xFE );
		ByteBufferUtils.putUnsignedShort( buffer, 0xFFFE );
		ByteBufferUtils.putUnsignedInt( buffer, 0xFFFFFFFEL );
		buffer.flip();
		assertEquals( 0xFE, ByteBufferUtils.getUnsignedByte( buffer ) );
		assertEquals( 0xFFFE, ByteBufferUtils.getUnsignedShort( buffer ) );
		assertEquals( 0xFFFFFFFEL, ByteBufferUtils.getUnsignedInt( buffer ) );
		assertEquals( 0xFFFE, ByteBufferUtils.getUnsignedShort( buffer, 1 ) );

		assertEquals( 0L, SerialUtils.generateSerialVersionUID( Object.class ) );
		long uid = SerialUtils.generateSerialVersionUID( Sample.class );
		assertTrue( uid != 0L );
		assertEquals( uid, SerialUtils.generateSerialVersionUID( Sample.class ) );
		assertTrue( uid != SerialUtils.generateSerialVersionUID( Other.class ) );
	}

	/** The runtime check passes on the Java 8 HotSpot that this code is built for. */
	@Test
	public void checkJava()
		throws Exception
	{
		String version = System.getProperty( "java.specification.version" );
		String vmName = System.getProperty( "java.vm.name" );
		try
		{
			System.setProperty( "java.specification.version", "1.8" );
			System.setProperty( "java.vm.name", "Java HotSpot(TM) 64-Bit Server VM" );
			Utils.checkJava();
		}
		finally
		{
			System.setProperty( "java.specification.version", version );
			System.setProperty( "java.vm.name", vmName );
		}
	}

	static class Sample implements Serializable
	{
		int a;
	}

	static class Other implements Serializable
	{
		long a;
	}
}
