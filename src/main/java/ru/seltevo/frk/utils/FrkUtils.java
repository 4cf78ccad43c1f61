/*
 * Static helpers for a fiscal-register driver: they parse configuration and command strings into
 * numbers, booleans and bytes, format amounts, uptime, memory and dates as text, find driver
 * classes on the classpath, flatten exception chains and serialize DOM nodes.
 * processCommandCheckParameters is the main consumer of the parsers. It walks a command's
 * parameter array, builds check lines and fills a CommandCheckParameters holder, and any
 * DriverException from a parser aborts the whole parse. The methods keep no shared state between
 * calls.
 */
package ru.seltevo.frk.utils;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.plugins.cashcheck.common.Check;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.frk.server.DriverException;

/**
 * Класс содержит статические методы для работы драйвера
 */
public class FrkUtils
{
    /**
     * Команда обрезки текста печатного отчета
     */
    public final static String cutTextCommand = "!CUT%)";
	
	/**
	 * Преобразовать строку в целое число.
	 * @param str
	 * @param def значение по умолчанию
	 */
	public static int parseInt(final String str, int def)
	{
		// Any exception is swallowed, so a null, malformed or out-of-range string returns def; for
		// example "12a" gives def.
		int res = def;
		try
		{
			res = Integer.parseInt(str);
		}catch(Exception e){}
		return res;
	}
	
	/**
	 * Разбор логического значения (0/1, FALSE/TRUE, NO/YES)
	 * @param str
	 * @param def значение по умолчанию
	 * @return
	 */
	public static boolean parseBoolean(final String str, boolean def)
	{
		// Uppercasing makes the match case-insensitive, so "yes" gives true; a null string matches
		// nothing and falls through to def.
		String s = str!=null ? str.toUpperCase() : null;
		if ("0".equals(s) || "FALSE".equals(s) || "NO".equals(s))
			return false;
		if ("1".equals(s) || "TRUE".equals(s) || "YES".equals(s))
			return true;
			
		return def;
	}
	
	/**
	 * Преобразовать строку в целое число.
	 * @param str
	 * @return
	 * @throws DriverException
	 */
	public static int parseInt(final String str) throws DriverException
	{
		try
		{
			// Unlike parseInt(String, int), a null or malformed value raises DriverException with
			// the offending text in the message instead of falling back to a default.
			return Integer.parseInt(str);
		}catch(Exception e){throw new DriverException("значение '"+str+"' не является целым числом");}
	}

	/**
	 * Преобразовать строку в целое число.
	 * @param str
	 * @return
	 * @throws DriverException
	 */
	public static long parseLong(final String str) throws DriverException
	{
		try
		{
			return Long.parseLong(str);
		}catch(Exception e){throw new DriverException("значение '"+str+"' не является целым числом");}
	}

	/**
	 * Преобразовать строку в число.
	 * @param str
	 * @return
	 * @throws DriverException
	 */
	public static BigDecimal parseBigDecimal(final String str) throws DriverException
	{
		try
		{
			// The scale follows the text, so "1.50" keeps scale 2; a null or malformed string
			// becomes a DriverException.
			return new BigDecimal(str);
		}catch(Exception e){throw new DriverException("значение '"+str+"' не является числом");}
	}

	/**
	 * Проверить, установлен ли бит в позиции position
	 * @param b
	 * @param position
	 * @return
	 */
	public static boolean testBit(byte b, int position)
	{
		// Position 0 is the lowest bit: b=0x05 with position 2 gives mask 4, which is set, so the
		// result is true. The byte is sign-extended to int, so for a negative byte positions 8 to
		// 31 also test as set.
		int binaryDivisor = 1<<position;
		return (b & binaryDivisor) != 0;
		
	}

	/**
	 * Проверить, установлен ли бит в позиции position
	 * @param b
	 * @param position
	 * @return
	 */
	public static boolean testBit(int b, int position)
	{
		// Java takes int shift counts modulo 32, so position 32 tests bit 0 again; position 31
		// tests the sign bit.
		int binaryDivisor = 1<<position;
		return (b & binaryDivisor) != 0;
	}
	
	/**
	 * Собрать байт из битов, d7 - старший бит, d0 - младший
	 * @param d7
	 * @param d6
	 * @param d5
	 * @param d4
	 * @param d3
	 * @param d2
	 * @param d1
	 * @param d0
	 */
	public static byte makeByte(int d7, int d6, int d5, int d4, int d3, int d2, int d1, int d0)
	{
		// Each argument is meant to be 0 or 1, and the cast keeps only the low 8 bits.
		// makeByte(1,0,0,0,0,0,0,1) is 129, which becomes the byte -127.
		return (byte)(128*d7+64*d6+32*d5+16*d4+8*d3+4*d2+2*d1+d0);
	}

	/**
	 * Формирование строки с указанием номера с ведущими нулями
	 * @param val
	 * @param n - размер результирующей строки
	 * @return
	 */
	public final static String zeroPadded(int val, int n)
	{
		StringBuffer sb = new StringBuffer(n);
		String number = String.valueOf(val);
		// Zeros are added only up to n characters and nothing is cut: zeroPadded(42,5) gives
		// "00042", while zeroPadded(123456,3) gives "123456" unchanged.
		for (int i = number.length(); i < n; i++)
			sb.append("0");
		sb.append(number);
		return sb.toString();
	}
	
	/**
	 * Формирование строки с указанием кол-ва пробелов
	 * @param n - размер результирующей строки
	 * @return
	 */
	public final static String spaces(int n)
	{
		StringBuffer sb = new StringBuffer(n);
		// n of 0 yields an empty string.
		for (int i=0; i<n; i++)
			sb.append(" ");
		return sb.toString();
	}
	
	/**
	 * Форматирование суммы в копейках в виде "N руб. NN коп."
	 * @param mde
	 * @return
	 */
	public static String formatMDE(long mde)
	{
		StringBuilder sb = new StringBuilder();
		// Integer division gives whole roubles and the remainder gives kopecks: 12305 gives "123
		// руб. 05 коп.", with a single-digit kopeck value padded to two digits.
		sb.append(mde/100).append(" руб. ");
		sb.append(mde%100 > 9 ? "" : "0").append(mde%100).append(" коп.");
		return sb.toString();
	}
	
	/**
	 * Служебный метод для получения набора ссылок на все классы драйверов,
	 * исходя из их наличия в библиотеках, представленных в classpath.
	 * 
	 * @return
	 */
	public static Set<Class<?>> driversTouch()
	{
		// Classes are collected in a set, so a class reached through two URLs is kept once;
		// failures are printed and whatever was collected is still returned.
		Set<Class<?>> result = new HashSet<Class<?>>();
		
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// Every classpath root that contains the driver package yields one URL, either a
			// directory (file protocol) or a jar entry (jar protocol).
			Enumeration<URL> enumeration = ClassLoader.getSystemResources("ru/seltevo/frk/driver/");
	
			while( enumeration.hasMoreElements() )
			{
				URL url = enumeration.nextElement();
	
				// A fresh loader per URL has the context loader as parent, and parent-first
				// delegation means a class the context loader can see is loaded by it;
				// try-with-resources closes the loader after that URL is scanned.
				try ( URLClassLoader ucl = new URLClassLoader( new URL[]{url}, cl ) )
				{
					// папка
					if ("file".equals(url.getProtocol()))
					{
						try
						{
							// Only the immediate subdirectories of the package folder are scanned;
							// .class files directly in the package folder or deeper down are not
							// collected.
							File folder = new File(url.toURI());
							for (File f : folder.listFiles())
							{
								if ( ! f.exists() || ! f.isDirectory())
									continue;
								for (File fj : f.listFiles())
								{
									if (fj.exists() && fj.isFile() && fj.getCanonicalPath().endsWith(".class"))
									{
										String path = fj.getCanonicalPath().replace(File.separatorChar, '/');
										// The class name is the canonical path from the package
										// prefix on with slashes turned into dots, so
										// ".../ru/seltevo/frk/driver/x/Foo.class" becomes
										// "ru.seltevo.frk.driver.x.Foo.class", and the next line
										// drops the 6-character ".class".
										String className = path.substring(path.indexOf("ru/seltevo/frk/driver/")).replace('/', '.');
										result.add(ucl.loadClass(className.substring(0, className.length() - 6)));
									}
								}
							}
						}catch(Exception e){
							// A failure here ends only this folder's scan; the loop goes on with
							// the next resource URL.
							e.printStackTrace();
						}
					}
					// jar
					else if ("jar".equals(url.getProtocol()))
					{
						// A jar resource URL's file part looks like
						// "file:/opt/x.jar!/ru/seltevo/frk/driver/". Dropping the first 5 characters
						// ("file:") and the 2 before the package path ("!/") leaves "/opt/x.jar".
						String jar = url.getFile().substring(5, url.getFile().indexOf("ru/seltevo/frk/driver/")-2);
						// The jar is opened to list its entries and is closed when the scan of
						// this URL ends.
						try(JarFile jarFile = new JarFile(jar))
						{
							for( Enumeration e = jarFile.entries(); e.hasMoreElements(); )
							{
								JarEntry entry = (JarEntry)e.nextElement();
	
								// Unlike the folder branch, any depth below the package matches,
								// including nested-class files whose names contain '$'.
								if(entry.getName().startsWith("ru/seltevo/frk/driver/") && entry.getName().endsWith(".class"))
								{
									String className = entry.getName().replace('/', '.');
	
									result.add(ucl.loadClass(className.substring(0, className.length() - 6)));
								}
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			// An exception reaching here stops the scan of any remaining URLs, but classes found
			// so far are still returned.
			e.printStackTrace();
		}
		
		return result;
	}

    /**
     * Сформировать строку UpTime
     * @param startTime - время старта
     * @return
     */
    public static String getUpTime(long startTime) {
        // The start time is shown in the JVM's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        StringBuilder sb = new StringBuilder(100);
        sb.append("started: ").append(df.format(startTime)).append(",\t");
        // Elapsed milliseconds are reduced to whole seconds, then days, hours and minutes are
        // divided out in turn, each step keeping only the remainder for the next unit.
        long upTimeSeconds = (System.currentTimeMillis() - startTime) / 1000;
        int dd = (int) (upTimeSeconds/Utils.DAY);
        upTimeSeconds = upTimeSeconds - dd * Utils.DAY;
        int hh = (int) (upTimeSeconds / Utils.HOUR);
        upTimeSeconds = upTimeSeconds - hh * Utils.HOUR;
        int mm = (int) (upTimeSeconds / Utils.MINUTE);
        int ss = (int) (upTimeSeconds - mm * Utils.MINUTE);
        DecimalFormat nf = new DecimalFormat("00");
        sb.append("uptime: ");
        // Days appear only when non-zero; hours, minutes and seconds are always two digits because
        // of the "00" pattern.
        if (dd > 0) {
            sb.append(dd).append(" d ");
        }
        sb.append(nf.format(hh)).append(":").append(nf.format(mm)).append(":").append(nf.format(ss));
        return sb.toString();
    }

    /**
     * Строка информации об использовании памяти
     * @return
     */
    public static final String getMemoryStatus() {
        StringBuilder sb = new StringBuilder(50);
        // With the grouping separator set to a space, 268435456 bytes prints as "268 435 456"; the
        // other symbols come from the default locale.
        DecimalFormat nf = new DecimalFormat("###,###,###,###");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        nf.setDecimalFormatSymbols(dfs);
        Runtime r = Runtime.getRuntime();
        // All three figures are in bytes, as reported by Runtime.
        sb.append("memory total: ").append(nf.format(r.totalMemory())).append(",\tmax: ").append(nf.format(r.maxMemory())).append(",\tfree: ").append(nf.format(r.freeMemory()));
        return sb.toString();
    }

    /**
     * Возвращает текст для сообщения в Exception, включая Cause если есть
     * @param useToString - если false - будет только e.getMessage()
     * @return
     */
    public static String getExceptionMessage(Throwable e, boolean useToString)
    {
        // With useToString the text is the class name plus message; otherwise it is the message
        // alone, or the simple class name when the message is null.
        String mess = useToString ? e.toString() : (e.getMessage()!=null ? e.getMessage() : e.getClass().getSimpleName());

        // The cause chain is walked recursively and joined outermost first, for example "outer <=
        // inner"; the guard only skips a throwable that is its own cause.
        if (e.getCause()!=null && e.getCause()!=e){
            mess += " <= " + getExceptionMessage(e.getCause(), useToString);
        }

        return mess;
    }

    /**
     * Преобразует документ в строку
     * @param document
     * @return
     */
    public static String serializeToString(Document document)
    {
        StringWriter sw = new StringWriter();
        // The output is indented and carries UTF-8 in its XML declaration, although the
        // StringWriter itself holds characters, not encoded bytes.
        serialize(document, new StreamResult(sw), "UTF-8", true);
        return sw.toString();
    }

    /**
     * Сериализует dom узел
     * @param node
     */
    public static void serialize(Node node, Result result, String encoding, boolean indent)
    {
        try
        {
            // A new Transformer is created on each call, so concurrent calls share no transformer.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            if(indent) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // This property sets four-space indentation in transformers that recognize it;
                // OutputKeys.INDENT alone does not fix the indent width.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            }

            if(encoding != null) {
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }

            transformer.transform(new DOMSource(node), result);
        }
        catch(Exception e) {
            // Every checked transformation failure is rethrown unchecked, so callers need no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fields left null mean the matching tag was absent from the parameters; onlyElCheck defaults
     * to false and customTags to empty.
     */
    public static class CommandCheckParameters{
        public BigDecimal totalPositionSumma = null;
        public String customerEmail = null;

    	public Integer paymentType = null;
    	public Integer tax = null;

    	/**
    	 * Отправлять только электронный чек
    	 */
    	public boolean onlyElCheck = false;
    	/**
    	 * Пользовательские теги для документов
    	 */
    	public Map<Integer, Object> customTags = new HashMap<Integer, Object>();

    	public Integer payMethod = null;
    	public Integer payObject = null;
    	public Check.Type checkType = null;
    	public String cashierName = null;
    	public String cashierINN = null;

    	public Date documentDate = null;

        /**
         * Номер документа
         */
    	public String documentId = "not-set-documentId";
    }

    /**
     *
     * @param parameters
     * @param posList чеклайны для добавления в чек.
     * @param logger
     * @return
     */
    public static CommandCheckParameters processCommandCheckParameters(String parameters[], List<Check.CheckLine> posList, Logger logger) throws DriverException {
    	// The first two array entries are skipped and the rest is read as triples of tag or
    	// amount, text and department, so the array length minus two must be a multiple of three;
    	// in the main example "1.23","test1","1" becomes a sale of 1.23 in department 1.
    	CommandCheckParameters rv = new CommandCheckParameters();

    	//сумма позиций
        BigDecimal totalPositionSumma = BigDecimal.ZERO;
        for(int n = 2; n<parameters.length; n+=3){
            //исходные данные на входе
            String sum = parameters[n];
            String txt = parameters[n+1];
            String dep = parameters[n+2];
            //
            if ("STRING".equals(sum)){
                if (posList!=null)
                	posList.add(new Check.CheckLine(null, txt, -1)); //строчка для отображения на кассе
                if (logger!=null) logger.debug("Driver: TEXT: "+txt);
            } else if ("CUSTOMEREMAIL".equals(sum)){
            	rv.customerEmail = txt;
                if (logger!=null) logger.debug("Driver: CUSTOMER EMAIL: "+txt);
            } else if ("TAX".equals(sum)){
            	// A non-integer value throws DriverException and aborts the whole parse, not just
            	// this tag.
            	rv.tax = parseInt(txt);
                if (logger!=null) logger.debug("Driver: TAX: "+txt);
            } else if ("PAYMENTTYPE".equals(sum)){
            	rv.paymentType = parseInt(txt);
                if (logger!=null) logger.debug("Driver: PAYMENT TYPE: "+txt);
            }else if ("ONLYELCHECK".equals(sum)){
            	// Any unrecognized value gives false, not an error.
            	rv.onlyElCheck = parseBoolean(txt, false);
                if (logger!=null) logger.debug("Driver: ONLYELCHECK: " + txt);
            }else if ("CUSTOMTAG".equals(sum)){
                // формат: номер;значение

                String[] a = txt.split(";");

                // Anything other than exactly one ';' is ignored without logging; split drops
                // trailing empty parts, so "1;" has length 1 and is skipped.
                if (a.length==2){
                    if (logger!=null) logger.debug("Driver: CUSTOMTAG: " + txt);

                    int tagNumber = parseInt(a[0]);
                    String tagValue = a[1];

                    // A value in quotes starting with 0x is stored as bytes, for example "0x0A0B"
                    // becomes "0A0B" and then {0x0A, 0x0B}; other quoted values are stored as
                    // strings without the quotes, and bare values as long.
                    if (tagValue.startsWith("\"0x")){
                        // строка в виде байтов
                        tagValue = tagValue.substring(3,tagValue.length()-1);
                        byte[] value = stringToBytes(tagValue, "");
                        rv.customTags.put(tagNumber, value);
                    }else
                    if (tagValue.startsWith("\"")){
                        // строка в кавычках
                        tagValue = tagValue.substring(1,tagValue.length()-1);
                        rv.customTags.put(tagNumber, tagValue);
                    } else {
                        long value = parseLong(tagValue);
                        rv.customTags.put(tagNumber, value);
                    }
                }
            }else if ("PAYMETHOD".equals(sum)){
            	rv.payMethod = parseInt(txt);
                if (logger!=null) logger.debug("Driver: PAY METHOD: "+txt);
            } else if ("PAYOBJECT".equals(sum)){
            	rv.payObject = parseInt(txt);
                if (logger!=null) logger.debug("Driver: PAY OBJECT: "+txt);
            } else if ("CHECKTYPE".equals(sum)){
            	// An unknown name makes Enum.valueOf throw IllegalArgumentException rather than
            	// DriverException.
            	rv.checkType = Check.Type.valueOf(txt);
                if (logger!=null) logger.debug("Driver: CHECK TYPE: "+txt);
            } else if ("CASHIERNAME".equals(sum)){
            	rv.cashierName = txt;
                if (logger!=null) logger.debug("Driver: CASHIER NAME: "+txt);
            } else if ("CASHIERINN".equals(sum)){
            	rv.cashierINN = txt;
                if (logger!=null) logger.debug("Driver: CASHIER INN: "+txt);
            }else if("DOCUMENTDATE".equals(sum)){
                rv.documentDate = TimeUtils.parseDate(txt, "dd.MM.yyyy HH:mm:ss");
                if(logger != null)
                    logger.debug("Driver: DOCUMENT DATE: " + txt);

            }else if("DOCUMENTID".equals(sum)){
                rv.documentId = txt;

                if (logger != null)
                    logger.debug("Driver: DOCUMENT ID: " + txt);
            }
            else if ("PAYMETHOD_ITEM".equals(sum))
            {
            	// Метод оплаты позиции
            	int method = parseInt(txt);

                if (logger!=null) logger.debug("Driver: PAYMETHOD_ITEM: "+method);
                // The item tags change the most recently added line, so they must follow the sale
                // or STRING triple they refer to.
                if (posList!=null)
                    posList.get(posList.size()-1).payMethod = method;
            }
            else if ("PAYOBJECT_ITEM".equals(sum))
            {
            	// Тип объекта позиции
            	int type = parseInt(txt);

                if (logger!=null) logger.debug("Driver: PAYOBJECT_ITEM: "+type);
                if (posList!=null)
                    posList.get(posList.size()-1).payObject = type;
            }
            else if ("TAX_ITEM".equals(sum))
            {
            	// Ставка НДС для позиции
            	int type = parseInt(txt);

                if (logger!=null) logger.debug("Driver: TAX_ITEM: "+type);
                if (posList!=null)
                    posList.get(posList.size()-1).tax = type;
            }
            else if (!dep.isEmpty()){ //строчка продажи товара
            	BigDecimal sp = parseBigDecimal(sum);
            	int d = parseInt(dep);
                if (posList!=null)
                	posList.add(new Check.CheckLine(sp, txt, d));
                if (logger!=null) logger.debug("Driver: SALE: sum=" + sum + ";txt=" + txt + ";dep=" + d);

                // Only sale amounts add to the total; with no sale lines it stays BigDecimal.ZERO.
                totalPositionSumma = totalPositionSumma.add(sp);
            } else {
                // An unknown tag with an empty department is logged and skipped without failing
                // the parse.
                if (logger!=null) logger.error("Driver: UNKNOWN TAG: "+sum+"|"+txt+"|"+dep);
            }
        }
        rv.totalPositionSumma = totalPositionSumma;
        return rv;
    }

    /**
     * Согласно формату < 500; {dep}>, где dep необязательно
     *
     * @param s
     * @return
     */
    @Deprecated
    public static BigDecimal processCommandCheckClientsumma(String s) throws DriverException {
        // "58.58" and "58.58;666" both give 58.58, two or three parts return the first, and four
        // or more throw; "58.58;" splits to one part, so the whole string is parsed and throws
        // DriverException.
        String[] mas = s.split(";");
        if (mas.length==1){
            return parseBigDecimal(s);
        } else if (mas.length==2 || mas.length==3){
            return parseBigDecimal(mas[0]);
        } else
            throw new DriverException("parameter1 invalid");
    }

	public static void main(String[] args) throws Exception
	{
		{
			// Sample input: two filler entries, then two sale triples.
			String parameters[] = new String[]{
					"p",
					"p",
					"1.23",
					"test1",
					"1",
					"4.56",
					"test2",
					"2",
			};
			List<Check.CheckLine> posList = new ArrayList<Check.CheckLine>();
			System.out.println(processCommandCheckParameters(parameters, posList, null));
			for (Check.CheckLine l : posList)
				System.out.println(l);
		}

		{
			// Covers the one-part and two-part input forms.
			BigDecimal s = processCommandCheckClientsumma("58.58");
			System.out.println(s);

				s = processCommandCheckClientsumma("58.58;666");
				System.out.println(s);

				s = processCommandCheckClientsumma("58.58;-1");
				System.out.println(s);

		}
	}

    public static byte[] hexStringToBytes(String s) {
        // Tokens are split on spaces, so "05 00" gives {0x05, 0x00}.
        return stringToBytes(s, " ");
    }

    /**
     * Преобразование hex-строки в массив байтов
     * @param s
     * @param separator если задан, то разбиваем и получаем цифры сразу, например "FF FF FF FF" -> 0xFF,0xFF,0xFF,0xFF
     *                  если первый параметр задан без separator, его просто считаем как string->byte[]
     * @return
     */
    public static byte[] stringToBytes(String s, String separator) {
        // "05 00" and so on
        if (s == null)
            return null;

        // The token path is taken only when a separator is given and more than one token is found;
        // a single token such as "FF" falls through to pairwise decoding.
        if (separator!=null && separator.length()>0)
        {
            StringTokenizer strtok = new StringTokenizer(s, separator);
            int len = strtok.countTokens();

            if (len>1)
            {
                // декодируем токены в число

                byte[] buffer = new byte[len];
                int i =0;
                try {
                    while (strtok.hasMoreTokens()){
                        String sz = strtok.nextToken().trim();
                        // Each token is parsed in base 16 and then cut to its low byte, so "FF"
                        // (255) and "1FF" (511) both become -1; a non-hex token becomes
                        // IllegalArgumentException.
                        buffer[i++] = (byte)Integer.parseInt(sz, 16);
                    }
                } catch (Exception e){
                    throw new IllegalArgumentException("invalid hex string: " + s, e);
                }
                return buffer;
            }
        }

        // Every two hex digits form one byte; with an odd length the first digit alone forms the
        // leading byte, so "ABC" gives {0x0A, 0xBC}.
        int len = s.length();
        int i = 0;
        int n = 0;
        byte[] tab;
        if(len % 2 == 0) {
            tab = new byte[len / 2];
        }
        else {
            tab = new byte[len / 2 + 1];

            tab[i++] = (byte)Character.digit(s.charAt(n++), 16);
        }

        while(n < len) {
            int d1 = Character.digit(s.charAt(n++), 16);
            int d2 = Character.digit(s.charAt(n++), 16);
            tab[i++] = (byte)(16 * d1 + d2);
        }

        return tab;
    }

    public static String formatDate(LocalDate date)
    {
        if ( date == null )
            return null;

        // A null date returns null; the formatter is built on each call.
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    public static String formatDate(LocalDateTime dateTime)
    {
        if ( dateTime == null )
            return null;

        // A null value returns null; the seconds are kept to match the DOCUMENTDATE pattern used
        // in processCommandCheckParameters.
        return dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
    }
}
