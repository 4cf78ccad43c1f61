package ru.seltevo.bgbilling.plugins.cashcheck.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
    Данные для формирования чека.

    Элементы чека:
    - строки текста
    - позиции оплаты: сумма, текст, отдел
    - число - тип налогообложения

	Кастомные теги передаются в plines как CUSTOMTAG с номером тега и значением.
 */
public class Check
{
	/**
	 * This is written to the plines as CHECKTYPE using the enum name, so renaming a constant
	 * changes the output.
	 */
	public static enum Type {
		PAYMENT,
		PAYMENTREFUND,  //возврат прихода
		PAYMENTCORRECTION,
	}

	protected BigDecimal paymentsum;          // сумма в оплате
	protected List<CheckLine> lines;          // данные чека
	protected int paymentType;                // определяет тип получения средств PAYMENTTYPE_*
	protected int tax;                        // тип налогообложения ITEM_TAX_*
	protected String customerEmail;           // email клиента
	protected boolean onlyElCheck;            // чек будет только электронным

	protected Map<Integer,Object> customTags;    // список кастомных тегов. номер тега -> значение.
	protected Integer payMethod;               // дефолтный способ расчета позиции (PAYMETHOD_*)
	protected Integer payObject;               // дефолтный тип предмета расчета (PAYOBJECT_*)
	protected Type checkType;                  // тип чека
	
	protected String cashierName;       // Имя кассира
	protected String cashierINN;        // Инн кассира
	protected Date   documentDate = null;
	/**
	 * Because the default is not null, DOCUMENTID is always emitted unless it is explicitly set to
	 * null.
	 */
	protected String documentId   = "not-set-documentId";   // внутренний (бильинговый id) ИД документа

	public Check( Type aCheckType )
	{
		// Runs the no-arg constructor first, so all defaults are in place before the type replaces
		// its null default.
		this();
		checkType = aCheckType;
	}

	public Check()
	{
		lines = new ArrayList<CheckLine>();
		paymentsum = BigDecimal.ZERO;
		paymentType = -1;
		tax = -1;
		customerEmail = null;
		onlyElCheck = false;
		customTags = new HashMap<Integer, Object>();
		payMethod = null;
		payObject = null;
		checkType = null;
		cashierName = null;  
		cashierINN  = null;
	}

	/**
	    Добавляет в чек простой текст
	 */
	public void addString( String text )
	{
		// A null sum marks a text-only line, which is how getPlines tells it apart from a payment.
		// The department -1 is never written for such a line.
		lines.add( new CheckLine( null, text, -1 ) );
	}

	/**
		Добавляем в чек запись о выплате
		@param summa сумма выплаты (в рублях)
		@param text текстовое описание выплаты
		@param dep номер отдела
	 */
	public void addPayment( BigDecimal summa, String text, int dep )
	{
		addPayment( summa, text, dep, null, null );
	}

	/**
		Добавляем в чек запись о выплате
		@param summa сумма выплаты (в рублях)
		@param text текстовое описание выплаты
		@param dep номер отдела
		@param payMethod способ расчета при продаже предмета расчета PAYMETHOD_* (default null)
		@param payObject тип предмета расчета PAYOBJECT_* (default null)
	 */
	public void addPayment( BigDecimal summa, String text, int dep, Integer payMethod, Integer payObject )
	{
		addPayment( summa, text, dep, payMethod, payObject, null );
	}

	/**
		Добавляем в чек запись о выплате
		@param summa сумма выплаты (в рублях)
		@param text текстовое описание выплаты
		@param dep номер отдела
		@param payMethod способ расчета при продаже предмета расчета PAYMETHOD_* (default null)
		@param payObject тип предмета расчета PAYOBJECT_* (default null)
		@param tax номер НДС для позиции ITEM_TAX_* (default null)
	 */
	public void addPayment( BigDecimal summa, String text, int dep, Integer payMethod, Integer payObject, Integer tax )
	{
		// A null sum is rejected because it would turn the line into a text line and break the
		// running total.
		if( summa != null )
		{
			lines.add( new CheckLine( summa, text, dep, payMethod, payObject, tax ) );
			// paymentsum holds the total of all payment lines; for example, 100.50 and 20 give
			// 120.50.
			paymentsum = paymentsum.add( summa );
		}
		else
		{
			throw new BGRuntimeException("addPayment.summa must not be null");
		}
	}

	public void setPaymentType( int aPaymentType )
	{
		paymentType = aPaymentType;
	}

	public void setTax( int aTax )
	{
		tax = aTax;
	}

	public void setOnlyElCheck( boolean aOnlyElCheck )
	{
		onlyElCheck = aOnlyElCheck;
	}

	/**
	 * Every entry writes exactly three fields, using "NULL" for a null field, so readers can step
	 * through the list in threes.
	 */
	private void addFields( List<String> data, String aField1, String aField2, String aField3 )
	{
		data.add( aField1 != null ? aField1.trim() : "NULL" );
		// Line breaks in the text become spaces, so getCheckData, which joins entries with
		// newlines, keeps each field on one line.
		data.add( aField2 != null ? aField2.replace( '\r', ' ' ).replace( '\n', ' ' ).trim() : "NULL" );
		data.add( aField3 != null ? aField3.trim() : "NULL" );
	}

	/**
	 * A key-value entry fills its third field with an empty string.
	 */
	private void addPair( List<String> data, String aField1, String aField2 )
	{
		addFields( data, aField1, aField2, "" );
	}

	/**
	 * Output order is: check lines, each payment followed by its own overrides, then check-wide
	 * settings, then custom tags. Settings that are -1 or null are left out.
	 */
	public List<String> getPlines()
	{
		ArrayList<String> result = new ArrayList<String>();

		for( CheckLine l : lines )
		{
			if( l.summa == null )
			{
				addPair( result, "STRING", l.text );
			}
			else
			{
				// The sum is written without an exponent, followed by the text and the department;
				// for example, 1E+2 is written as 100.
				addFields( result, l.summa.toPlainString(), l.text, String.valueOf( l.dep ) );

				// значения, заданные для позиции
				if ( l.payMethod != null ) addPair( result, "PAYMETHOD_ITEM", String.valueOf( l.payMethod ) ); //Способ расчета
				if ( l.payObject != null ) addPair( result, "PAYOBJECT_ITEM", String.valueOf( l.payObject ) ); //тип предмета расчета
				if ( l.tax       != null ) addPair( result, "TAX_ITEM",       String.valueOf( l.tax ) ); //тип налога
			}
		}

		if( customerEmail != null )
		{
			addPair( result, "CUSTOMEREMAIL", customerEmail );
		}

		// -1 is the unset marker for both tax and paymentType.
		if( tax != -1 )
		{
			addPair( result, "TAX", String.valueOf( tax ) );
		}

		if( onlyElCheck )
		{
			addPair( result, "ONLYELCHECK", "TRUE" );
		}

		if( paymentType != -1 )
		{
			addPair( result, "PAYMENTTYPE", String.valueOf( paymentType ) );
		}

		if ( payMethod != null )
		{
			addPair( result, "PAYMETHOD", String.valueOf( payMethod ) ); //Способ расчета
		}
		if ( payObject != null )
		{
			addPair( result, "PAYOBJECT", String.valueOf( payObject ) ); //тип предмета расчета
		}
		if ( checkType != null )
		{
			addPair( result, "CHECKTYPE", String.valueOf( checkType.name() ) ); //тип чека
		}

		if ( cashierName != null )
		{
			addPair( result, "CASHIERNAME",   cashierName  );
		}

		if ( cashierINN != null )
		{
			addPair( result, "CASHIERINN",   cashierINN  );
		}
		if( documentDate != null )
		{
			addPair( result, "DOCUMENTDATE", TimeUtils.format( documentDate, "dd.MM.yyyy HH:mm:ss" ) );
		}

		if( documentId   != null )
		{
			addPair( result, "DOCUMENTID",   documentId   );
		}

		// HashMap iteration means custom tags come out in no fixed order. A repeated tag number
		// keeps only the last value set.
		for( Map.Entry<Integer,Object> e : customTags.entrySet() )
		{
			int numTag = e.getKey();
			Object tagVal = e.getValue();
			String value = null;

			// Each tag is written as number;value. Numbers are decimal, strings are quoted, and
			// byte arrays become quoted hex with a 0x prefix.
			if ( tagVal instanceof Byte || tagVal instanceof Long )
			{
				value = String.valueOf( tagVal );
			}
			else if ( tagVal instanceof String )
			{
				value = "\"" + tagVal + "\"";
			}
			else if ( tagVal instanceof byte[] )
			{
				value = "\"0x" + Utils.bytesToString( (byte[])tagVal, true, "" ) + "\"";
			}
			else
			{
				// Only the types stored by the setTag overloads are accepted.
				throw new RuntimeException( "error custom tag type" );
			}

			addPair( result, "CUSTOMTAG", numTag + ";" + value );
		}
		
		return result;
	}

	public BigDecimal getPaymentsum()
	{
		return paymentsum;
	}

	public static class CheckLine
	{
		public BigDecimal summa;
		public String text;
		public int dep;
		public Integer payMethod = null;    //описание позиции отличается от дефолтного способ расчета
		public Integer payObject = null;    //описание позиции отличается от дефолтного тип предмета расчета
		public Integer tax = null;          //описание позиции отличается от дефолтного тип налога

		public CheckLine( BigDecimal summa, String text, int dep )
		{
			this( summa, text, dep, null, null );
		}

		public CheckLine( BigDecimal summa, String text, int dep, Integer payMethod, Integer payObject )
		{
			this( summa, text, dep, payMethod, payObject, null );
		}

		public CheckLine( BigDecimal summa, String text, int dep, Integer payMethod, Integer payObject, Integer tax )
		{
			this.summa = summa;
			this.text = text;
			this.dep = dep;
			this.payMethod = payMethod;
			this.payObject = payObject;
			this.tax = tax;
		}

		public BigDecimal getSumma()
		{
			return summa;
		}

		public String getText()
		{
			return text;
		}

		public int getDep()
		{
			return dep;
		}
		
		@Override
		public String toString()
		{
			return "[" + ( summa != null ? summa.toPlainString() : null ) + "," + text + "," + dep + "]@" + Integer.toHexString( hashCode() );
		}
	}

	public List<CheckLine> getLines()
	{
		return lines;
	}

	public int getPaymentType()
	{
		return paymentType;
	}

	public int getTax()
	{
		return tax;
	}

	/**
	    Возвращает сумму, к которой через ';' добавлен тип получения средств, если он задан.
	 */
	@Deprecated
	public String makeClientsumma( BigDecimal clientsumma )
	{
		// For example, 150.00 with payment type 2 gives "150.00;2", and with -1 it gives just
		// "150.00".
		return clientsumma.toPlainString() + ( paymentType != -1 ? ";" + paymentType : "" );
	}

	public void setCustomerEmail( String aCustomerEmail )
	{
		customerEmail = aCustomerEmail;
	}

	public String getCustomerEmail()
	{
		return customerEmail;
	}

	public void setTag( int aType, String aValue )
	{
		customTags.put( aType, aValue );
	}

	/**
		@Deprecated Byte Tag setter. You better call to setTag(int, long) 
	 */
	@Deprecated
	public void setTag( int aType, byte aValue )
	{
		customTags.put( aType, aValue );
	}

	public void setTag( int aType, long aValue )
	{
		customTags.put( aType, aValue );
	}

	public void setTag( int aType, byte[] aValue )
	{
		customTags.put( aType, aValue );
	}

	public void setPayMethod( int aPayMethod )
	{
		payMethod = aPayMethod;
	}

	public void setPayObject( int aPayObject )
	{
		payObject = aPayObject;
	}

	public Integer getPayMethod()
	{
		return payMethod;
	}

	public Integer getPayObject()
	{
		return payObject;
	}

	public Type getCheckType()
	{
		return checkType;
	}

	public void setCheckType( Type aCheckType )
	{
		checkType = aCheckType;
	}

	/**
	 * Writes the lowest aByteNum bytes, least significant first, and drops any higher bytes; for
	 * example, 300 over 2 bytes gives 2C 01.
	 */
	private static byte[] toLittleEndianBytes( long aValue, int aByteNum )
	{
		// A negative value is shifted by 256 to the power aByteNum into its two's complement form;
		// for example, -1 over 2 bytes becomes 65535, written FF FF.
		if ( aValue < 0 )
		{
			long mult = 1L;

			for ( int i = 0; i < aByteNum; i++ )
			{
				mult *= 0x100L;
			}

			aValue += mult;
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream( 16 );
		
		for ( int i = 0; i < aByteNum; i++ )
		{
			if ( aValue > 0 )
			{
				bout.write( (byte) ( aValue % 0x100L ) );

				aValue = aValue / 0x100L;
			}
			else
			{
				bout.write( 0 );
			}
		}

		return bout.toByteArray();
	}

	public static byte[] TLV( int aType, String aVal, String aCharsetName )
	{
		try
		{
			return TLV( aType, aVal.getBytes( aCharsetName ) );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new RuntimeException(e);
		}
	}

	public static byte[] TLV( int aType, long aLongValue, int aByteNum )
	{
		return TLV( aType, toLittleEndianBytes( aLongValue, aByteNum ) );
	}

	/**
	 * Layout is two bytes of type, then two bytes of value length, both little-endian, then the
	 * value. Both type and length must fit in 0..65535; for example, type 1000 starts with E8 03.
	 */
	public static byte[] TLV( int aType, byte [] aValue )
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream( 16 * 1024 );

			out.write( new byte[]{
					(byte)(aType % 0x100),(byte)((aType / 0x100) % 0x100)
			});

			out.write( new byte[]{
					(byte)( aValue.length % 0x100 ),(byte)((aValue.length / 0x100) % 0x100)
			});

			out.write( aValue );

			return out.toByteArray();
		}
		catch( IOException e )
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Joins already built TLVs in argument order and adds no header of its own.
	 */
	public static byte[] STLV( byte[] ... aTlvs )
	{
		try
		{
			ByteArrayOutputStream src = new ByteArrayOutputStream( 16 * 1024 );

			for ( byte[] b : aTlvs )
			{
				src.write( b );
			}

			return src.toByteArray();
		}
		catch( IOException e )
		{
			throw new RuntimeException(e);
		}
	}

	public void setCashierName( String aCashierName )
	{
		cashierName = aCashierName;
	}

	public void setCashierINN( String aCashierINN )
	{
		cashierINN = aCashierINN;
	}

	public String getCashierName()
	{
		return cashierName;
	}

    public String getCheckData()
    {
        StringBuilder sb = new StringBuilder( 6666 );

        for ( String var : getPlines() )
        {
            // Each plines entry becomes one output line.
            sb.append( var != null ? var.toString() : "NULL" ).append( "\n" );
        }

        return sb.toString();
    }

	public Date getDocumentDate()
	{
		return documentDate;
	}

	public void setDocumentDate( Date aDocumentDate )
	{
		documentDate = aDocumentDate;
	}

	public String getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId( int aDocumentId )
	{
		// The int id is stored as its decimal string.
		documentId = String.valueOf( aDocumentId );
	}

	public void setDocumentId( String aDocumentId )
	{
		documentId = aDocumentId;
	}

}
