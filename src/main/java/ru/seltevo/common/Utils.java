package ru.seltevo.common;

import seltevo.billing.common.TimestampPrintStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Period;

/**
 * Набор функций общего назначения
 */
public class Utils
{
	// Hex "digits"
	public static final char[] HEX = new char[] {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	public static final char[] HEX_LOWERCASE = new char[] {
				'0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/** 1KiB */
	public static final long KB = 1024;
	/** 1Mib */
	public static final long MB = KB * KB;
	/** 1Gb */
	public static final long GB = MB * KB;

	public static final int MINUTE = 60;
	public static final int HOUR = 60 * 60;
	public static final int DAY = 60 * 60 * 24;
	
	/**
	 * Паттерны 
	 */
	public static final Pattern patternComma = Pattern.compile("\\s*,\\s*");
	public static final Pattern patternSemicolon = Pattern.compile("\\s*;\\s*");
	public static final Pattern patternColon = Pattern.compile("\\s*:\\s*");
	
	public static String PART = "sdlkfj9879fdgdf08098gdr09809g8d0fg09809d8fg0980d9f8g09809g809dfgsgsdfdsf98sd09f8sd0f8098sdf0";
	
	public static final String GUID_PREFIX = "GUID";
	// ID - чтобы не повторялись на один запуск
	public static final AtomicLong guidGenerator = new AtomicLong( System.nanoTime());
	
	/**
	 * Провайдер MD4, создается на старте, если MD4 недоступен
	 */
	private static final Provider md4Provider;

	private static final Pattern letterPattern;

	private static final String translitTable[];

	static
	{
		Provider p = null;
		try
		{
			MessageDigest.getInstance("MD4");
		}
		catch (NoSuchAlgorithmException e)
		{
			final Provider provider = new Provider("MD4Provider", 1.0, "MD4 MessageDigest")
			{
				{
					put("MessageDigest.MD4",
						"ru.seltevo.common.MD4MessageDigest");
				}
			};
			p = provider;
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				@Override
				public Object run()
				{
					Security.addProvider(provider);
					return null;
				}
			});
		}
		md4Provider = p;

		letterPattern = Pattern.compile("[a-zA-Z;]+");

		translitTable = new String[81];
		translitTable[15] = "A";
		translitTable[16] = "B";
		translitTable[17] = "V";
		translitTable[18] = "G";
		translitTable[19] = "D";
		translitTable[20] = "E";
		translitTable[0] = "E";
		translitTable[21] = "ZH";
		translitTable[22] = "Z";
		translitTable[23] = "I";
		translitTable[24] = "I";
		translitTable[25] = "K";
		translitTable[26] = "L";
		translitTable[27] = "M";
		translitTable[28] = "N";
		translitTable[29] = "O";
		translitTable[30] = "P";
		translitTable[31] = "R";
		translitTable[32] = "S";
		translitTable[33] = "T";
		translitTable[34] = "U";
		translitTable[35] = "F";
		translitTable[36] = "H";
		translitTable[37] = "C";
		translitTable[38] = "CH";
		translitTable[39] = "SH";
		translitTable[40] = "SH";
		translitTable[41] = "'";
		translitTable[42] = "Y";
		translitTable[43] = "'";
		translitTable[44] = "E";
		translitTable[45] = "U";
		translitTable[46] = "YA";

		for (int i = 0; i < translitTable.length; i++)
		{
			char c = new String(new char[] { (char) ((char) i + 0x401) }).toLowerCase().charAt(0);
			if (translitTable[i] != null)
				translitTable[c - 0x401] = translitTable[i].toLowerCase();
		}
	}

	public static final boolean isEmptyString(String value)
	{
		return value == null || value.length() == 0;
	}

	public static final boolean isBlankString(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	public static final boolean isZeroFilledArray(byte[] bytes)
	{
		for (byte b : bytes)
			if (b != 0)
				return false;
		return true;
	}

	public static final boolean notEmptyString(String value)
	{
		return value != null && value.length() > 0;
	}

	public static final boolean notBlankString(String value)
	{
		return value != null && value.trim().length() > 0;
	}

	public static final String maskNull(String value)
	{
		return value != null ? value : "";
	}

	public static final <K> List<K> maskNull(List<K> list)
	{
		return list != null ? list : new ArrayList<K>(5);
	}

	public static final BigDecimal maskNull(BigDecimal value)
	{
		return value != null ? value : BigDecimal.ZERO;
	}

	public static final Long maskNull(Long value)
	{
		return value != null ? value : Long.valueOf(0);
	}

	public static final String maskBlank(String value, String stubValue)
	{
		return isBlankString(value) ? stubValue : value;
	}

	/**
	 * Преобразует строку в число (int)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 *            Значение по умолчанию в случае неудачи
	 * @return Результат преобразования
	 */
	public static int parseInt(String value, int defaultValue)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (int)
	 * 
	 * @param value
	 *            Строка
	 * @return Результат преобразования или 0
	 */
	public static int parseInt(String value)
	{
		return parseInt(value, 0);
	}

	/**
	 * Преобразует строку в число (Integer)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 *            Значение по умолчанию в случае неудачи
	 * @return Результат преобразования
	 */
	public static Integer parseInteger(String value, Integer defaultValue)
	{
		try
		{
			return Integer.valueOf(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (long)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 *            Значение по умолчанию в случае неудачи
	 * @return Результат преобразования
	 */
	public static long parseLong(String value, long defaultValue)
	{
		try
		{
			return Long.parseLong(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (long)
	 * 
	 * @param value
	 *            Строка
	 * @return Результат преобразования или 0
	 */
	public static long parseLong(String value)
	{
		return parseLong(value, 0);
	}

	/**
	 * Преобразует строку в число (float)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 * @return Результат преобразования
	 */
	public static float parseFloat(String value, float defaultValue)
	{
		try
		{
			return Float.parseFloat(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (double)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 * @return Результат преобразования
	 */
	public static double parseDouble(String value, double defaultValue)
	{
		try
		{
			return Double.parseDouble(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (BigDecimal)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 * @return Результат преобразования
	 */
	public static BigDecimal parseBigDecimal(String value, BigDecimal defaultValue)
	{
		try
		{
			return new BigDecimal(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Преобразует строку в число (boolean)
	 * 
	 * @param value
	 *            Строка
	 * @param defaultValue
	 * @return Результат преобразования
	 * @todo Возможно следует использовать Boolean.parseBoolean() и разбировть варианты вида "1", "yes", "on"
	 */
	public static boolean parseBoolean(String value, boolean defaultValue)
	{
		if (isBlankString(value))
			return defaultValue;
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
	}

	/**
	 * Преобразует строку в число (boolean)
	 * 
	 * @param value
	 *            Строка
	 * @return Результат преобразования или false
	 */
	public static boolean parseBoolean(String value)
	{
		return parseBoolean(value, false);
	}

	/**
	 * Формирует период из двух строк, содержащих даты.
	 * Строки передаются в формате используемом тегом html:html2sql 
	 * 
	 * @param periodSince дата начала периода в формате yyyy-MM-dd
	 * @param periodTill дата конца периода в формате yyyy-MM-dd
	 * 
	 * @return объект типа Period либо null 
	 */
	public static Period parsePeriod(String periodSince, String periodTill, Period defaultPeriod)
	{
		Period period = defaultPeriod;
		
		if(periodSince != null || periodTill != null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			try
			{
				if(periodSince != null)
				{
					Date date = sdf.parse(periodSince);
					if(period == null)
						period = new Period();
					period.setDateFrom(date);
				}
			}
			catch(ParseException e)
			{
			}

			try
			{
				if(periodTill != null)
				{
					Date date = sdf.parse(periodTill);
					if(period == null)
						period = new Period();
					period.setDateTo(date);
				}
			}
			catch(ParseException e)
			{
			}
		}

		return period;
	}	
	
	/**
	 * Создает список на основе строки (if null return empty list)
	 * 
	 * @param value
	 *            Строка значений разделенных запятой
	 * @return Список
	 */
	public static final List<String> toList(String value)
	{
		List<String> result = new ArrayList<String>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value.trim());
			Collections.addAll(result, array);
		}
		return result;
	}

	/**
	 * Создает список на основе строки (if null return empty list)
	 * 
	 * @param value
	 *            Строка значений разделенных регулярным выражением separator
	 * @return Список
	 */
	public static final List<String> toList(String value, String separator)
	{
		List<String> result = new ArrayList<>();
		if (notBlankString(value))
		{
			String array[] = value.trim().split(separator);
			Collections.addAll(result, array);
		}
		return result;
	}

	public static final List<Integer> toIntegerList(String value)
	{
		List<Integer> result = new ArrayList<Integer>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			for (String s : array)
			{
				result.add(parseInt(s.trim()));
			}
		}
		return result;
	}

	public static final List<BigDecimal> toBigDecimalList(String value)
	{
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			for (String s : array)
			{
				result.add(new BigDecimal(s.trim()));
			}
		}
		return result;
	}

	public static final int[] toIntArray(String value)
	{
		int[] result = new int[0];
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			result = new int[array.length];
			int i = 0;
			for (String s : array)
			{
				result[i++] = parseInt(s.trim());
			}
		}
		return result;
	}

	public static final List<Long> toLongList(String value)
	{
		List<Long> result = new ArrayList<Long>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			for (String s : array)
			{
				result.add(parseLong(s.trim()));
			}
		}
		return result;
	}

	/**
	 * Создает множество элементов на основе строки значений разделенных запятой (if null return empty set)
	 * 
	 * @param value
	 *            строка значений разделенных запятой
	 * @return множество уникальных значений заданных в строке
	 */
	public static final Set<String> toSet(String value)
	{
		Set<String> result = new HashSet<String>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value.trim());
			Collections.addAll(result, array);
		}
		return result;
	}

	public static final Set<Integer> toIntegerSet(String value)
	{
		Set<Integer> result = new HashSet<Integer>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			for (String s : array)
			{
				result.add(parseInt(s.trim()));
			}
		}
		return result;
	}

	public static final Set<Long> toLongSet(String value)
	{
		Set<Long> result = new HashSet<Long>();
		if (notBlankString(value))
		{
			String array[] = patternComma.split(value);
			for (String s : array)
			{
				result.add(parseLong(s.trim()));
			}
		}
		return result;
	}

	/**
	 * Создание строки на основе элементов коллеции, разделенных запятой
	 * 
	 * @param collection
	 *            коллекция элементов
	 * @return строка образованная из элементов коллеции
	 */
	public static final String toString(Iterable<?> collection)
	{
		return toString(collection, ",");
	}

	/**
	 * Создание строки на основе элементов коллеции и с указанием разделителя между элементами
	 * 
	 * @param collection
	 *            коллекция элементов
	 * @param separator
	 *            разделитель
	 * @return строка образованная из элементов коллеции
	 */
	public static final String toString(Iterable<?> collection, String separator)
	{
		if (collection != null)
		{
			StringBuilder builder = new StringBuilder();
			for (Object object : collection)
			{
				builder.append(object);
				builder.append(separator);
			}
			if (builder.length() > 0)
				builder.setLength(builder.length() - separator.length());
			return builder.toString();
		}
		return "";
	}

	/**
	 * Создание строки на основе массива и с указанием разделителя между элементами
	 * 
	 * @param array
	 *            массив
	 * @param separator
	 *            разделитель
	 * @return строка образованная из элементов массива
	 */
	public static final String toString(Object[] array, String separator)
	{
		return toString(Arrays.asList(array), separator);
	}

	/**
	 * Создание строки на основе содержимого карты
	 * 
	 * @param map
	 *            карта
	 * @param separator
	 *            разделитель
	 * @return строка, содержащая пары, записанные в формате ключ=значение
	 */
	public static final String toString(Map<?, ?> map, String separator)
	{
		return toString(map.entrySet(), separator);
	}

	/**
	 * Создание строки из элементов списка
	 * 
	 * @param list
	 *            список
	 * @param fromIndex
	 *            начальный индекс
	 * @return строка образованная из значений с указанного индекса
	 */
	public static final String toString(List<?> list, int fromIndex)
	{
		return toString(list, ",", fromIndex);
	}

	/**
	 * Создание строки из элементов списка
	 * 
	 * @param list
	 *            список
	 * @param separator
	 *            разделитель
	 * @param fromIndex
	 *            начальный индекс
	 * @return строка образованная из значений с указанного индекса и указанным символом в качестве разделителя
	 */
	public static final String toString(List<?> list, String separator, int fromIndex)
	{
		StringBuilder builder = new StringBuilder();
		int i = list.size();
		for (int j = fromIndex; j < i; j++)
		{
			builder.append((list.get(j)));
			builder.append(separator);
		}
		if (builder.length() > 0)
			builder.setLength(builder.length() - separator.length());
		return builder.toString();
	}

	public static final long enumToMask(String enumString)
	{
		long result = 0;
		if (enumString != null)
		{
			String array[] = patternComma.split(enumString);
			for (int i = 0; i < array.length; i++)
			{
				int parsedInt = parseInt(array[i], -1);
				if (parsedInt >= 0)
				{
					result |= (1L << parsedInt);
				}
			}
		}
		return result;
	}

	public static String maskToEnum(long mask)
	{
		StringBuilder result = new StringBuilder();
		long t = 1;
		for (int i = 0; i < 64; i++)
		{
			if ((mask & t) == t)
			{
				result.append(i).append(',');
			}
			t = t << 1;
		}
		if (result.length() > 0)
			result.setLength(result.length() - 1);
		return result.toString();
	}

	public static String formatCost(float cost)
	{
		return formatCost(cost, 2);
	}

	public static String formatCost(BigDecimal cost)
	{
		return formatCost(cost, 2);
	}

	private static DecimalFormat createCostFormat(int decimalPlaces)
	{
		StringBuilder pattern = new StringBuilder();
		pattern.append("########0");
		if (decimalPlaces > 0)
			pattern.append(".");
		for (int i = 0; i < decimalPlaces; i++)
		{
			pattern.append("0");
		}
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		return new DecimalFormat(pattern.toString(), decimalFormatSymbols);
	}

	public static String formatCost(float cost, int decimalPlaces)
	{
		return createCostFormat(decimalPlaces).format(cost);
	}

	public static String formatCost(BigDecimal cost, int decimalPlaces)
	{
		if (cost != null)
		{
			return createCostFormat(decimalPlaces).format(cost);
		}
		return null;
	}

	public static String formatCostByGrouping(BigDecimal cost, int setpIs3, int step2Is00)
	{
		if (cost == null)
			return null;
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormatSymbols.setGroupingSeparator(' ');
		String pattern_1 = "###,###";
		if (setpIs3 > 0 && setpIs3 != 3)
		{
			pattern_1 = pattern_1.replaceAll("###", multiLetter("#", setpIs3));
		}
		String pattern_2 = pattern_1.replaceAll("#$", "0");
		if (step2Is00 > 0)
		{
			pattern_2 += "." + multiLetter("0", step2Is00);
		}
		return new DecimalFormat(pattern_2, decimalFormatSymbols).format(cost);
	}

	public static String formatSessionCost(BigDecimal cost)
	{
		if (cost != null)
		{
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
			decimalFormatSymbols.setDecimalSeparator('.');
			decimalFormatSymbols.setGroupingSeparator(' ');
			return new DecimalFormat("###,###,##0.00000", decimalFormatSymbols).format(cost);
		}
		return null;
	}

	public static String formatSessionCost(float cost)
	{
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormatSymbols.setGroupingSeparator(' ');
		return new DecimalFormat("###,###,##0.00000", decimalFormatSymbols).format(cost);
	}

	public static final String memoryStatus()
	{
		StringBuilder sb = new StringBuilder(50);
		DecimalFormat format = new DecimalFormat("###,###,###,###");
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setGroupingSeparator(' ');
		format.setDecimalFormatSymbols(decimalFormatSymbols);

		Runtime runtime = Runtime.getRuntime();
		sb.append("Memory total: ").append(format.format(runtime.totalMemory()));
		sb.append("; max: ").append(format.format(runtime.maxMemory()));
		sb.append("; free: ").append(format.format(runtime.freeMemory()));
		sb.append( "\nMemory pools:");
		List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean bean : memoryPoolMXBeans)
		{
			sb.append("\n  ").append( bean.getType() + "[" + bean.getName() + "]" + ": ");
			sb.append("max: ").append( format.format( bean.getUsage().getMax()));
			sb.append("; used: ").append( format.format( bean.getUsage().getUsed()));
			sb.append("; peek: ").append( format.format( bean.getPeakUsage().getUsed()));
		}
		sb.append( "\nBuffer pools:");
		List<BufferPoolMXBean> bufferMEXBeans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		for (BufferPoolMXBean bean : bufferMEXBeans)
		{
			sb.append("\n  ").append( "[" + bean.getName() + "]" + ": ");
			sb.append("count: ").append( bean.getCount());
			sb.append("; memoryUsed: ").append( format.format( bean.getMemoryUsed()));
		}

		ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
		sb.append( "\nThread count: ").append( threadMX.getThreadCount());

		return sb.toString();
	}

	public static final String memoryStatusShort()
	{
		long memMb = 1048576;
		String STR_MB = "M";
		long freemem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		String result = String.valueOf(freemem / memMb) + STR_MB;
		long totalmem = Runtime.getRuntime().totalMemory();
		result += "/" + String.valueOf(totalmem / memMb) + STR_MB;
		long maxmem = Runtime.getRuntime().maxMemory(); // jvm is trying to use, not actually OS or existing ram.
		if (maxmem != Long.MAX_VALUE)
			result += "/" + String.valueOf(maxmem / memMb) + STR_MB;
		else
			result += "/" + "unlim";
		return result;
	}

	public static String bytesToHexString(byte[] bytes)
	{
		return bytesToString(bytes, true, null);
	}

	public static byte[] hexStringToBytes(String s)
	{
		return stringToBytes(s, " ");
	}

	public static String bytesToString(byte[] bytes)
	{
		return bytesToString(bytes, true, " ");
	}

	/**
	 * Возвращает строку, где каждые 8 бит массива закодированы как шестнадцатеричное число, которые следуют
	 * слева направо через указанный разделитель
	 */
	public static String bytesToString(byte[] bytes, boolean hex, String delimiter)
	{
		if (bytes == null || bytes.length == 0)
			return "";

		char[] hexDigits = hex ? HEX : HEX_LOWERCASE;
		int delimiterLength;
		if (delimiter != null && (delimiterLength = delimiter.length()) > 0)
		{
			StringBuilder result = new StringBuilder(bytes.length * (2 + delimiterLength));
			int ub;
			for (int i = 0, n = bytes.length; i < n; i++)
			{
				if (i > 0)
					result.append(delimiter);
				ub = bytes[i] & 0xf0;
				result.append(hexDigits[ub >> 4]);
				ub = bytes[i] & 0x0f;
				result.append(hexDigits[ub]);
			}
			return result.toString();
		}

		char[] digits = new char[bytes.length * 2];
		int pos = 0;
		for (int i = 0; i < bytes.length; i++)
		{
			int ub = bytes[i] & 0xff;
			digits[pos++] = hexDigits[ub >>> 4];
			digits[pos++] = hexDigits[ub & 0xf];
		}
		return new String(digits);
	}

	public static byte[] stringToBytes(String s, String delimiters)
	{
		if (isBlankString(s))
			return null;

		if (notEmptyString(delimiters))
		{
			StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
			int countBytes = tokenizer.countTokens();
			if (countBytes > 1)
			{
				byte[] result = new byte[countBytes];
				int n = 0;
				try
				{
					while (tokenizer.hasMoreTokens())
						result[n++] = (byte) Integer.parseInt(tokenizer.nextToken().trim(), 16);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
				return result;
			}
		}

		int sl = s.length(), j;
		int i, k;
		byte[] bytes;
		if (sl % 2 == 0)
		{
			i = 0;
			k = 0;
			bytes = new byte[sl / 2];
		}
		else
		{
			i = 1;
			k = 1;
			bytes = new byte[sl / 2 + 1];
			bytes[0] = (byte) Character.digit(s.charAt(0), 16);
		}
		while (k < sl)
		{
			j = Character.digit(s.charAt(k++), 16);
			j = j * 16 + Character.digit(s.charAt(k++), 16);
			bytes[i++] = (byte) j;
		}
		return bytes;
	}

	public static byte[] byteBufferAsArray(ByteBuffer buffer)
	{
		return byteBufferAsArray(buffer, buffer.capacity());
	}

	public static byte[] byteBufferAsArray(ByteBuffer buffer, int capacity)
	{
		byte[] result = new byte[capacity];
		buffer.get(result);
		buffer.rewind();
		return result;
	}

	/**
	 * На основании коллекции чего-то имеющего Id формирует набор ид
	 * 
	 * @param collection
	 * @return
	 */
	public static final Set<Integer> getIdSet(Collection<? extends Id> collection)
	{
		Set<Integer> result = new HashSet<Integer>();
		for (Id id : collection)
			result.add(id.getId());
		return result;
	}

	public static final String getSystemVariables()
	{
		StringBuilder result = new StringBuilder();
		Map<String, String> env = System.getenv();
		for (Map.Entry<String, String> entry : env.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			result.append(key);
			result.append("=");
			result.append(value);
			result.append("\n");
		}
		return result.toString();
	}

	public static final String getJavaProperties()
	{
		StringBuilder result = new StringBuilder();
		Properties properties = System.getProperties();
		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			String key = entry.getKey().toString();
			String value = entry.getValue().toString();
			result.append(key);
			result.append("=");
			result.append(value);
			result.append("\n");
		}
		return result.toString();
	}

	public static <I> I newInstance(String className, Class<? extends I> intefcace) throws BGException
	{
		try
		{
			return Class.forName(className).asSubclass(intefcace).newInstance();
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (Exception e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Вернет дайджест данных по указанному алгоритму или null при ошибке
	 * 
	 * @param data
	 * @param name
	 * @return
	 */
	public static byte[] getDigestBytes(byte[] data, String name)
	{
		MessageDigest md = null;
		byte[] digest = null;
		try
		{
			md = MessageDigest.getInstance(name);
			md.update(data);
			digest = md.digest();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * Вернет MD5-дайджест данных
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] getDigestBytes(byte[] data)
	{
		return getDigestBytes(data, "MD5");
	}

	/**
	 * Вернет hex string (MD5).getBytes
	 * 
	 * @param text
	 *            - что нужно переварить, null = text.getBytes()
	 * @return
	 */
	public static java.lang.String getDigest(String text, String charSet)
	{
		return getDigest(text, charSet, "MD5");
	}

	/**
	 * Вернет hex string (alg).getBytes
	 * 
	 * @param text
	 * - что нужно переварить, null = text.getBytes()
	 * @return
	 */
	public static java.lang.String getDigest(String text, String charSet, String algorithm)
	{
		MessageDigest md;
		StringBuffer result = new StringBuffer();
		try
		{
			md = MessageDigest.getInstance(algorithm);
			md.update(charSet == null ? text.getBytes() : text.getBytes(charSet));
			byte[] digest = md.digest();

			for (int i = 0; i < digest.length; i++)
			{
				result.append(HEX[(digest[i] & 0xf0) >> 4]).append(HEX[digest[i] & 0xf]);
			}
		}
		catch (Exception e)
		{

		}
		return result.length() == 0 ? null : result.toString();
	}

	public static String swapWords(String value)
	{
		StringBuilder sb = new StringBuilder(value);
		int length = sb.length();
		char c;
		for (int i = 0; i < length - 1; i += 2)
		{
			c = sb.charAt(i);
			sb.setCharAt(i, sb.charAt(i + 1));
			sb.setCharAt(i + 1, c);
		}
		return sb.toString();
	}

	/**
	 * @param count
	 *            object count
	 * @param linesOnPage
	 *            object count on page
	 * @return count of pages
	 */
	public static final int pageCount(int count, int linesOnPage)
	{
		return count % linesOnPage == 0 ? (count / linesOnPage) : (count / linesOnPage + 1);
	}

	public static final String pairToString(List<String[]> pairs)
	{
		return pairToString(pairs, ",", "=");
	}
	
	public static final String pairHashToString(Map<String, String> hash)
	{
		List<String[]> pairs = new ArrayList<String[]>(hash.size());
		for (Map.Entry<String, String> entry : hash.entrySet())
		{
			pairs.add(new String[] { entry.getKey(), entry.getValue() });
		}

		return pairToString(pairs, ",", "=");
	}

	public static final String pairToString(List<String[]> pairs, String tokenDelimiter, String keyValueDelimiter)
	{
		StringBuilder builder = new StringBuilder();
		for (String[] entry : pairs)
		{
			if (builder.length() > 0)
				builder.append(tokenDelimiter);
			builder.append(entry[0]);
			builder.append(keyValueDelimiter);
			builder.append(entry[1]);
		}
		return builder.toString();
	}

	public static final List<String[]> stringToPairs(String value)
	{
		return stringToPairs(value, ",;", "=");
	}

	public static final Map<String, String> stringToPairsHash(String value)
	{
		return pairsToHashMap( stringToPairs(value, ",;", "=") );
	}
	
	public static final Map<String, String> linesToPairsHash(String value)
	{
		return pairsToHashMap( stringToPairs(value, "\n", "=") );
	}
	
	private static final Map<String, String> pairsToHashMap(List<String[]> pairs)
	{
		Map<String, String> hash = new HashMap<String, String>(pairs.size());
		for (String[] item : pairs)
			hash.put(item[0], item[1]);
		return hash;
	}

	public static final List<String[]> stringToPairs(String value, String delimiter,
		String divider)
	{
		List<String[]> result = new ArrayList<String[]>();
		StringTokenizer tokenizer = new StringTokenizer(value, delimiter);
		String[] pair;
		while (tokenizer.hasMoreTokens())
		{
			pair = tokenizer.nextToken().trim().split("\\s*" + divider + "\\s*");
			if (pair.length == 2)
			{
				result.add(pair);
			}
		}
		return result;
	}

	public static byte[] readByBlock(InputStream is) throws IOException
	{
		BufferedInputStream inStream = new BufferedInputStream(is);
		Vector<byte[]> bufers = new Vector<byte[]>(5, 5);
		Vector<Integer> bufSize = new Vector<Integer>(5, 5);
		int result;
		int length = 0;
		final int blockSize = 1024;
		byte[] bytes;
		do
		{
			bytes = new byte[blockSize];
			result = inStream.read(bytes, 0, blockSize);
			if (result > 0)
			{
				length += result;
				bufers.addElement(bytes);
				bufSize.addElement(result);
			}
		}
		while (result != -1);
		byte[] buf = new byte[length];
		int offset = 0;
		for (int i = 0; i < bufers.size(); i++)
		{
			int l = bufSize.elementAt(i);
			System.arraycopy(bufers.elementAt(i), 0, buf, offset, l);
			offset += l;
		}
		return buf;
	}

	public static boolean flush(InputStream srcArchive, OutputStream os) throws IOException
	{
		int len;
		byte[] buf = new byte[1024];
		boolean b = false;
		while ((len = srcArchive.read(buf)) != -1)
		{
			os.write(buf, 0, len);
			b = true;
		}
		return b;
	}

	public static void readFullBuffer(Reader in, char[] dest) throws IOException
	{
		int offset = 0, len = dest.length;
		do
		{
			int r = in.read(dest, offset, len);
			if (r == -1)
				throw new IOException("insufficient length of data ("
					+ dest.length + " bytes needed, " + offset
					+ " was read)");
			offset += r;
			len -= r;
		}
		while (len != 0);
	}

	public static void readFullBuffer(InputStream in, byte[] dest) throws IOException
	{
		int offset = 0, len = dest.length;
		do
		{
			int r = in.read(dest, offset, len);
			if (r == -1)
				throw new IOException("insufficient length of data ("
					+ dest.length + " bytes needed, " + offset
					+ " was read)");
			offset += r;
			len -= r;
		}
		while (len != 0);
	}

	public static String getMessage(Document doc)
	{
		return XMLUtils.selectText(doc, "/data/text()", "");
	}

	/**
	 * Вернет строку состоящую из count значений строки src
	 * 
	 * @param src
	 *            строка подлежащая умножению
	 * @param count
	 *            кол-во
	 * @return умножение
	 */
	public static final String multiLetter(String src, int count)
	{
		StringBuilder result = new StringBuilder(count);
		for (int i = 0; i < count; i++)
		{
			result.append(src);
		}
		return result.toString();
	}

	public static String randomAlphanumeric(int count)
	{
		if (count == 0)
		{
			return "";
		}
		if (count < 0)
		{
			throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
		}

		int start = 0;
		int end = 0;

		int gap;
		boolean letters = true;
		boolean numbers = true;

		Random random = new Random();

		if (start == 0 && end == 0)
		{
			end = 'z' + 1;
			start = ' ';
			if (!letters && !numbers)
			{
				start = 0;
				end = Integer.MAX_VALUE;
			}
		}

		char[] buffer = new char[count];

		gap = end - start;

		while (count-- != 0)
		{
			char newChar;
			newChar = (char) (random.nextInt(gap) + start);
			if ((letters && Character.isLetter(newChar)) || (numbers && Character.isDigit(newChar))
					|| (!letters && !numbers))
			{
				if (newChar >= 56320 && newChar <= 57343)
				{
					if (count == 0)
					{
						count++;
					}
					else
					{
						buffer[count] = newChar;
						count--;
						buffer[count] = (char) (55296 + random.nextInt(128));
					}
				}
				else
				{
					if (newChar >= 55296 && newChar <= 56191)
					{
						if (count == 0)
						{
							count++;
						}
						else
						{
							buffer[count] = (char) (56320 + random.nextInt(128));
							count--;
							buffer[count] = newChar;
						}
					}
					else
					{
						if (newChar >= 56192 && newChar <= 56319)
						{
							count++;
						}
						else
						{
							buffer[count] = newChar;
						}
					}
				}
			}
			else
			{
				count++;
			}
		}
		return new String(buffer);
	}

	/**
	 * For conversion from unsigned byte to signed int type
	 * Use unsignedByteToInt() instead.
	 * @param b
	 * @return
	 */
	@Deprecated
	public static final int BuToI(byte b)
	{
		return unsignedByteToInt(b);
	}

	/**
	 * For conversion from unsigned int to signed long type
	 * Use unsignedIntToLong() instead.
	 * @param value
	 * @return
	 */
	@Deprecated
	public static long IuTol(int value)
	{
		return unsignedIntToLong(value);
	}

	/**
	 * For conversion from unsigned int to signed long type.
	 * Use unsignedIntToLong() instead.
	 * @param value
	 * @return
	 */
	@Deprecated
	public static final long IuToL(int value)
	{
		return unsignedIntToLong(value);
	}

	/**
	 * For conversion from unsigned byte to signed int type.
	 * Don't use Byte.intValue().
	 * @param b
	 * @return
	 */
	public static final int unsignedByteToInt(byte b)
	{
		int i = b;
		if (i < 0)
		{
			i &= 0xFF;
			i |= 0x80; // Set bit 7 manually, insert zero into higher bits
		}
		return i;
	}

	/**
	 * For conversion from unsigned int to signed long type.
	 * Don't use Integer.longValue().
	 * @param i
	 * @return
	 */
	public static final long unsignedIntToLong(int i)
	{
		long l = i;
		if (l < 0)
		{
			l &= 0xFFFFFFFFL; // Clear all higher bits (63 .. 32)
			l |= 0x80000000L; // Set bit 31 manually, insert zero into higher bits
		}
		return l;
	}

	/**
	 * converts an array of exactly four bytes to int, big endian
	 */
	public static int convertBytesToInt(byte[] bb)
	{
		int result = 0;
		if (bb != null)
		{
			if (bb.length == 4)
			{
				result = ((0xFF & bb[3]) | (0xFF00 & (bb[2] << 8)) | (0xFF0000 & (bb[1] << 16)) | (0xFF000000 & (bb[0] << 24)));
			}
		}
		return result;
	}

	/**
	 * reads up to four bytes in array and returns an interger value, interpreting the byte order as network byte order
	 * (big endian)
	 * 
	 * @param bytes
	 *            - the ordered sequence of bytes
	 * @return the integer representation of the argument
	 */
	public static int bytesToInt(byte[] bytes)
	{
		if (bytes == null)
			return 0;
		switch (bytes.length)
		{
			case 4:
				return ((0xFF & bytes[3]) | (0xFF00 & (bytes[2] << 8)) | (0xFF0000 & (bytes[1] << 16)) | (0xFF000000 & (bytes[0] << 24)));
			case 3:
				return ((0xFF & bytes[2]) | (0xFF00 & (bytes[1] << 8)) | (0xFF0000 & (bytes[0] << 16)));
			case 2:
				return ((0xFF & bytes[1]) | (0xFF00 & (bytes[0] << 8)));
			case 1:
				return (0xFF & bytes[0]);
			case 0:
				return 0;
			default:
				throw new IllegalArgumentException("bytes.length");
		}
	}

	public static int bytesToInt(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return 0;
		int available = bytes.length - offset;
		if (length > available)
			length = available;
		switch (length)
		{
			case 4:
				return ((0xFF & bytes[offset + 3]) | (0xFF00 & (bytes[offset + 2] << 8)) | (0xFF0000 & (bytes[offset + 1] << 16)) | (0xFF000000 & (bytes[offset] << 24)));
			case 3:
				return ((0xFF & bytes[offset + 2]) | (0xFF00 & (bytes[offset + 1] << 8)) | (0xFF0000 & (bytes[offset] << 16)));
			case 2:
				return ((0xFF & bytes[offset + 1]) | (0xFF00 & (bytes[offset] << 8)));
			case 1:
				return (0xFF & bytes[offset]);
			case 0:
				return 0;
			default:
				throw new IllegalArgumentException("length");
		}
	}

	public static long bytesToLong(byte[] bytes)
	{
		if (bytes == null)
			return 0;
		switch (bytes.length)
		{
		case 8:
			return (((long) bytes[0]) << 56) | ((0xFFL & bytes[1]) << 48) | ((0xFFL & bytes[2]) << 40) | ((0xFFL & bytes[3]) << 32)
					| ((0xFFL & bytes[4]) << 24) | ((0xFFL & bytes[5]) << 16) | ((0xFFL & bytes[6]) << 8) | (0xFFL & bytes[7]);
		case 7:
			return ((0xFFL & bytes[0]) << 48) | ((0xFFL & bytes[1]) << 40) | ((0xFFL & bytes[2]) << 32) | ((0xFFL & bytes[3]) << 24)
					| ((0xFFL & bytes[4]) << 16) | ((0xFFL & bytes[5]) << 8) | (0xFFL & bytes[6]);
		case 6:
			return ((0xFFL & bytes[0]) << 40) | ((0xFFL & bytes[1]) << 32) | ((0xFFL & bytes[2]) << 24) | ((0xFFL & bytes[3]) << 16)
					| ((0xFFL & bytes[4]) << 8) | (0xFFL & bytes[5]);
		case 5:
			return ((0xFFL & bytes[0]) << 32) | ((0xFFL & bytes[1]) << 24) | ((0xFFL & bytes[2]) << 16) | ((0xFFL & bytes[3]) << 8)
					| (0xFFL & bytes[4]);
		case 4:
			return ((0xFFL & bytes[0]) << 24) | ((0xFFL & bytes[1]) << 16) | ((0xFFL & bytes[2]) << 8) | (0xFFL & bytes[3]);
		case 3:
			return ((0xFFL & bytes[0]) << 16) | ((0xFFL & bytes[1]) << 8) | (0xFFL & bytes[2]);
		case 2:
			return ((0xFFL & bytes[0]) << 8) | (0xFFL & bytes[1]);
		case 1:
			return (0xFFL & bytes[0]);
		case 0:
			return 0;
		default:
			throw new IllegalArgumentException("bytes.length");
		}
	}

	public static long bytesToLong(byte[] bytes, int offset, int length)
	{
		if (bytes == null)
			return 0;
		int available = bytes.length - offset;
		if (length > available)
			length = available;
		switch (length)
		{
		case 8:
			return (((long) bytes[offset]) << 56) | ((0xFFL & bytes[offset + 1]) << 48) | ((0xFFL & bytes[offset + 2]) << 40)
					| ((0xFFL & bytes[offset + 3]) << 32) | ((0xFFL & bytes[offset + 4]) << 24) | ((0xFFL & bytes[offset + 5]) << 16)
					| ((0xFFL & bytes[offset + 6]) << 8) | (0xFFL & bytes[offset + 7]);
		case 7:
			return ((0xFFL & bytes[offset + 0]) << 48) | ((0xFFL & bytes[offset + 1]) << 40) | ((0xFFL & bytes[offset + 2]) << 32)
					| ((0xFFL & bytes[offset + 3]) << 24) | ((0xFFL & bytes[offset + 4]) << 16) | ((0xFFL & bytes[offset + 5]) << 8)
					| (0xFFL & bytes[offset + 6]);
		case 6:
			return ((0xFFL & bytes[offset + 0]) << 40) | ((0xFFL & bytes[offset + 1]) << 32) | ((0xFFL & bytes[offset + 2]) << 24)
					| ((0xFFL & bytes[offset + 3]) << 16) | ((0xFFL & bytes[offset + 4]) << 8) | (0xFFL & bytes[offset + 5]);
		case 5:
			return ((0xFFL & bytes[offset + 0]) << 32) | ((0xFFL & bytes[offset + 1]) << 24) | ((0xFFL & bytes[offset + 2]) << 16)
					| ((0xFFL & bytes[offset + 3]) << 8) | (0xFFL & bytes[offset + 4]);
		case 4:
			return ((0xFFL & bytes[offset + 0]) << 24) | ((0xFFL & bytes[offset + 1]) << 16) | ((0xFFL & bytes[offset + 2]) << 8)
					| (0xFFL & bytes[offset + 3]);
		case 3:
			return ((0xFFL & bytes[offset + 0]) << 16) | ((0xFFL & bytes[offset + 1]) << 8) | (0xFFL & bytes[offset + 2]);
		case 2:
			return ((0xFFL & bytes[offset + 0]) << 8) | (0xFFL & bytes[offset + 1]);
		case 1:
			return (0xFFL & bytes[offset + 0]);
		case 0:
			return 0;
		default:
			throw new IllegalArgumentException("length");
		}
	}

	public static long convertBytesToLong(byte[] buf)
	{
		return ((long) (buf[0] & 0xFF) << 56) | ((long) (buf[1] & 0xFF) << 48) | ((long) (buf[2] & 0xFF) << 40)
				| ((long) (buf[3] & 0xFF) << 32) | ((long) (buf[4] & 0xFF) << 24) | ((long) (buf[5] & 0xFF) << 16)
				| ((long) (buf[6] & 0xFF) << 8) | ((long) (buf[7] & 0xFF) << 0);
	}

	/**
	 * Порядок расположения байт: байты ordered от старших к младшим
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] convertIntToBytes(int value)
	{
		return longToBytes(value, 4);
	}

	public static byte[] convertLongToBytes(long value)
	{
		return longToBytes(value, 8);
	}

	private static byte[] longToBytes(long longValue, int bytesCount)
	{
		byte[] result = new byte[bytesCount];
		long value = longValue;
		for (int i = 0; i < result.length; i++)
		{
			result[result.length - 1 - i] = (byte)(value & 0xFF);
			value = value >> 8;
		}
		return result;
	}

	public static String formatBigDecimal(BigDecimal value, int decimalPoint)
	{
		return maskNull(value).setScale(decimalPoint, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static String formatBigDecimalSumm(BigDecimal value)
	{
		return maskNull(value).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
	}

	public static BigDecimal roundBigDecimalSumm(BigDecimal value)
	{
		return value.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public static final boolean checkMacAddres(String addres)
	{
		boolean result = true;
		result = result && addres != null && addres.trim().length() == 17;
		if (!result)
			return false;
		StringTokenizer tokenizer = new StringTokenizer(addres, "-: ");
		while (result && tokenizer.hasMoreTokens())
		{
			try
			{
				Integer.parseInt(tokenizer.nextToken().trim(), 16);
			}
			catch (Exception e)
			{
				result = false;
			}
		}
		return result;
	}

	public static final byte[] removeZeroTail(byte[] array)
	{
		byte[] result = null;
		int indexZeroTail = -1;
		for (int i = 0, n = array.length; i < n; i++)
			if (array[i] == 0)
			{
				indexZeroTail = i;
				break;
			}

		if (indexZeroTail == -1)
		{
			result = array;
		}
		else
		{
			result = new byte[indexZeroTail];
			System.arraycopy(array, 0, result, 0, indexZeroTail);
		}

		return result;
	}

	public static final String booleanToStringInt(boolean value)
	{
		return value ? "1" : "0";
	}

	public static String formatPhoneNumber(String phoneNumberSourse)
	{
		StringBuilder result = new StringBuilder();
		if (phoneNumberSourse != null && phoneNumberSourse.length() > 0)
		{
			for (int i = 0; i < phoneNumberSourse.length(); i++)
			{
				if (!Character.isDigit(phoneNumberSourse.charAt(i)))
					//если это не число (например сотовые с символами)
					return phoneNumberSourse;
			}
			if (phoneNumberSourse.charAt(0) == '7' && phoneNumberSourse.length() == 11)
			{
				// 7-XXX-XXX-XX-XX
				for (int i = 0; i < phoneNumberSourse.length(); i++)
				{
					if (i == 1 || i == 4 || i == 7 || i == 9)
						result.append('-');
					result.append(phoneNumberSourse.charAt(i));
				}
			}
			else
			{
				for (int i = 0; i < phoneNumberSourse.length(); i++)
				{
					//добавляем '-'
					if ((i + phoneNumberSourse.length()%2)%2 == 0 && i > 0)
						result.append('-');
					result.append(phoneNumberSourse.charAt(i));
				}
			}
		}
		return result.toString().replace('\u0000', ' ');
	}

	/**
	 * Проверка - не содержит ли строка латинских букв и символа ';'
	 * 
	 * @return boolean
	 */
	public static boolean isArrayString(String value)
	{
		if (isEmptyString(value))
			return true;
		Matcher matcher = letterPattern.matcher(value);
		return !matcher.find();
	}

	public static final void setTimestampStreams()
	{
		System.setOut(new TimestampPrintStream(System.out));
		System.setErr(new TimestampPrintStream(System.err));
	}

	public static String deleteAfterDog(String str)
	{
		String result = str;
		if(str != null)
		{
			int dog = str.indexOf("@");
			if(dog > 0)
				result = str.substring(0, dog);
		}
		return result;
	}
	
	/** Отсекает из текста все символы вплоть до первой решётки включительно */
	public static String deleteBeforeSharp(String str)
	{
		String result = str;
		if(str != null)
		{
			int topor = str.indexOf("#");
			if(topor >= 0)
				result = str.substring(topor + 1, str.length());
		}
		return result;
	}
	
	/**
	 * Правило форматирования продолжительности сесии:
	 * Часы выводим с ведущим нулём;
	 * Минуты и секунды также выводим с ведущим нулём;
	 * Если часы более двух знаков - ведущий ноль не выводим;
	 * А кроме того, сразу за текстовым представлением
	 * в скобках выводим исходное время сессии в секундах.
	 */
 	public static String formatSessionTime(int secs)
 	{
 		StringBuilder result = new StringBuilder();
 		
 		if((secs/HOUR) < 10)
 			result.append('0');
 		result.append(secs/HOUR);
		result.append(':');
 			
		if(((secs % HOUR) / MINUTE) < 10)
 			result.append('0');
 		result.append((secs % HOUR) / MINUTE);
 		
 		result.append(':');
 			
		if((secs % MINUTE) < 10)
			result.append('0');
 		result.append((secs % MINUTE));
		result.append(" [").append(secs).append(']');
 			
		return result.toString();
 	}
  	
  	public static String formatInteger(int value)
  	{
		StringBuilder result = new StringBuilder();
		String sValue = String.valueOf(value);
		int count = 0;
		for (int i = sValue.length()-1; i > -1; i--)
		{
			if (count == 3 && sValue.charAt(i) != '-')
			{
				result.insert(0, ' ');
				count = 0;
			}
			result.insert(0, sValue.charAt(i));
			count++;
		}
		return result.toString();
  	}
 	
	public static String charsetConvert(String value, String charset)
	{
		if (value != null)
		{
			try { value = new String(value.getBytes("ISO-8859-1"), charset); }
			catch (java.io.UnsupportedEncodingException ex) {}
		}
		return value;
	}
	
	/**
	 * Транслитерация
	 * 
	 * @param value 
	 * 
	 */
	public static String toTranslit(String value)
	{
	    final char[] c = value.toCharArray();
	    final StringBuilder result = new StringBuilder(value.length());
	    for (char aC : c)
	    {
	        final int bias = aC - 0x401;
	        if (bias >= 0 && bias < translitTable.length)
	        {
	        	String r = translitTable[bias];
	        	result.append(r == null ? aC : r);
	        }
	        else
	            result.append(aC);
	    }
	    return result.toString();
	}
	public static String getMD4Digest(String value, String charset) throws NoSuchAlgorithmException,
			UnsupportedEncodingException
	{
		byte data[] = getMD4Digest(value.getBytes(charset));
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			String ch = Integer.toHexString(data[i] < 0 ? 0x100 + data[i]: 0 + data[i]);
			if(ch.length() == 1)
				ch = "0" + ch;
			hexString.append(ch);
		}
		return hexString.toString();
	}
	
	public static MessageDigest newMD4() throws NoSuchAlgorithmException
	{
		return md4Provider == null ? MessageDigest.getInstance("MD4") : MessageDigest.getInstance("MD4", md4Provider);
	}
	
	public static byte[] getMD4Digest(byte[] data) throws NoSuchAlgorithmException
	{
		MessageDigest md = newMD4();
		return md.digest(data);
	}
	
	/** Метод для проверки валидности e-mail */
	public static boolean checkEmail(String emailAddress)
	{
		boolean result = true;
		try
		{
			new InternetAddress( emailAddress);
		}
		catch(Exception e)
		{
			result = false;
		}

		return result;
	}
	
	public static <E extends Enum<E> & ListItem> E getListItemEnumFromId(Class<E> enumClass, int id, E defaultValue)
	{
		E[] e = enumClass.getEnumConstants();
		for (int i = 0; i < e.length; i++)
			if (e[i].getId() == id)
				return e[i];
		return defaultValue;
	}
	
	public static <E extends Enum<E> & ListItem> E getListItemEnumFromId(Class<E> enumClass, int id)
	{
		return getListItemEnumFromId(enumClass, id, null);
	}
	
	/**
	 * Преобразовываем маску значений в множество check boxes
	 * @param longValue - десятичное число - двоичная маска значений
	 * @param delta - сдвиг, если нумерация значений начинается не с нуля
	 * @return
	 */
	public static String unpackValues(long longValue, int delta)
	{
		//преобразовываем двоичную маску в строку с разделителем ",", /*означает что выбраны все*
		String result = "*";
		long value = longValue;
		if (value > 0)
		{
			result = "";
			int i = 0;
			boolean prevValue = false;
			int counter = 0;
			for (long mask = 1; mask > 0 && mask <= value; mask = mask*2)
			{
				boolean hasValue = ((value & mask) > 0);
				if (hasValue && !prevValue)
				{
					//ставим число через запятую
					result += result.length() == 0 ? "" + (i+delta) : "," + (i+delta);				
					counter++;
				} else if (hasValue && prevValue)
				{
					counter++;
				}
				else if(!hasValue && counter > 1)
				{
					//закрываем диапазон чисел
					result += "-" + (i-1+delta);					
					counter = 0;
				} else {
					counter = 0;
				}
				prevValue = hasValue;					
				i++;
			}
			if (counter > 1)
				result += "-" + (i-1+delta);					
		}
		return result;
	}
	
	/**
	 * Преобразовываем множество значений в чекбоксах в двоичную маску
	 * @param values - элементы ListItem
	 * @param delta - сдвиг, если нумерация значений начинается не с нуля
	 * @return
	 */
	public static long packValues(Collection<String> values, int delta)
	{
		long result = 0;
		if (values != null)
		{
			for (String value: values)
			{
				try {
					int index = value.indexOf("-");
					if (index != -1)
					{
						int start = Integer.parseInt(value.substring(0, index));
						int end = Integer.parseInt(value.substring(index+1));
						if ( start >= 0 && end >= 0 && start <= end)
						{
							for (int i = start; i <= end; i++)
							{
								result |= 1l << (i - delta); 
							}
						}
					}
					else
					{
						result |= 1l << (Integer.parseInt(value)-delta);
					}
				}
				catch (Exception ex) {}
			}
		}
		return result;
	}
	
	/**
	 * Конвертирует параметр value в тип type
	 * @param value число или строка
	 * @param type тип данных (String, Integer, Long, BigDecimal, Date)
	 * @return
	 */
	public static final Object convert(Object value, Class<?> type)
	{
		if (value instanceof Number)
			return convert((Number)value, type);
		if (value instanceof String || value == null)
			return convert((String)value, type);
		throw new IllegalArgumentException();
	}
	
	/**
	 * Конвертирует параметр number в тип type 
	 * @param number число
	 * @param type тип данных (Integer, Long, Float, Double)
	 * @return
	 */
	public static final Object convert(Number number, Class<?> type)
	{
		if (type.equals(Integer.class) || type.equals(int.class))
			return number.intValue();
		if (type.equals(Long.class) || type.equals(long.class))
			return number.longValue();
		if (type.equals(Float.class) || type.equals(float.class))
			return number.floatValue();
		if (type.equals(Double.class) || type.equals(double.class))
			return number.doubleValue();
		if (type.equals(String.class))
			return number.toString();
		if (type.equals(BigDecimal.class))
			return new BigDecimal(number.toString());
		return 0;
	}
	
	/**
	 * Конвертирует параметр value в тип type 
	 * @param value строка
	 * @param type тип данных (String, Integer, Long, BigDecimal, Date)
	 * @return
	 */
	public static final Object convert(String value, Class<?> type)
	{
		if (type.equals(String.class))
			return value;
		if (type.equals(BigDecimal.class))
			return parseBigDecimal(value, BigDecimal.ZERO);
		if (type.equals(Integer.class) || type.equals(int.class))
			return parseInt(value, 0);
		if (type.equals(Long.class) || type.equals(long.class))
			return parseLong(value, 0);
		if (type.equals(Float.class) || type.equals(float.class))
			return parseFloat(value, 0);
		if (type.equals(Double.class) || type.equals(double.class))
			return parseDouble(value, 0);
		if (type.equals(Boolean.class) || type.equals(boolean.class))
			return parseBoolean(value, false);
		if (type.equals(Date.class))
		{
			Date result = null;
			java.text.DateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy");
			
			if (value != null && sdf != null)
			{
				try
				{
					result = sdf.parse(value);
				}
				catch (Exception ex) {}
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Замена backSlash на slash и 
	 * проверка строку на окончание slash-ем
	 */
	public static String checkPath(String path)
	{
		if (path != null)
		{
			String result = path.replace('\\', '/');
			if (!result.endsWith("/"))
				result += "/";
			return result;
		}
		return null;
	}
	
	/** Экранирует спецсимволы HTML и удаляет управляющие символы */
	public static String escapeHTML(String value)
	{
		int l = value.length(), length = l, j = 0;
		for (int i = 0; i < l; i++)
		{
			char c = value.charAt(i);
			
			if ((0xffff & c) < 0x20)
			{
				switch (c)
				{
					case '\f':
					case '\n':
					case '\r':
					case '\t':
						break;
					default:
						j = 1;
						length--;
						break;
				}
			}
			else
			{
				switch (c)
				{
					case '\'':
					case '&':
						j = 1;
						length += 4;
						break;
					case '>':
					case '<':
						j = 1;
						length += 3;
						break;
					case '"':
						j = 1;
						length += 5;
						break;
				}
			}
		}
		
		if (j == 0)
			return value;
		
		StringBuffer result = new StringBuffer(length);
		for (int i = 0; i < l; i++)
		{
			char c = value.charAt(i);
			if ((0xffff & c) < 0x20)
			{
				switch (c)
				{
					case '\f':
					case '\n':
					case '\r':
					case '\t':
						result.append(c);
						break;
				}
			}
			else
			{
				switch (c)
				{
					case '"':
						result.append("&quot;");
						break;
					case '&':
						result.append("&amp;");
						break;			
					case '<':
						result.append("&lt;");
						break;
					case '>':
						result.append("&gt;");
						break;
					case '\'':
						result.append("&#39;");
						break;		
					default:
						result.append(c);
				}
			}
		}
		
		return result.toString();
	}
	
	private static final Map<String, Set<String>> javaVersionRules = new HashMap<String, Set<String>>()
	{{
		put("7.1", new HashSet<String>(Arrays.asList
		(
			"1.8"
		)));
	}};
	
	public static void checkJava() throws BGException
	{
		String err = "";
		
		String version = System.getProperty("java.specification.version");
		
		if(!javaVersionRules.get("7.1").contains(version))
			err += "Спецификация " + version + " не рекомендуется (поддерживается " + toString(javaVersionRules.get("7.1")) + ")\n";
		
		String vmname = System.getProperty("java.vm.name");
		if(!vmname.startsWith("Java HotSpot"))
			err += "Виртуальная машина " + vmname + " не рекомендуется\n";
		
		DateFormat sdf = new SimpleDateFormat("HZ");
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Yekaterinburg"));
		
		if(!sdf.format(new Date(1314567890000l)).equals("3+0600") ||
			 !sdf.format(new Date(1324567890000l)).equals("21+0600") ||
			
			 !sdf.format(new Date(1412888888666l)).equals("3+0600") ||
			 !sdf.format(new Date(1414888888666l)).equals("5+0500"))
		{
			err += "Необходимо срочно обновить таймзоны\n";
		}
		
		if(!err.isEmpty())
			throw new BGException(err);
	}
	
	public static String getOsJavaVersion(boolean full)
	{
		StringBuilder sb = new StringBuilder(50);
		if (!full)
		{
			sb.append("os: " + System.getProperty("os.name") + 
					"; java: " + System.getProperty("java.vm.name") + ", v." + System.getProperty("java.version"));
		} else
		{
			sb.append("os: " + System.getProperty("os.name") + " " + System.getProperty("os.arch") +", " + System.getProperty("os.version") + "\n");
			sb.append("java: " + System.getProperty("java.vm.name") + ", v." + System.getProperty("java.version") + "\n");
			sb.append("jre home: " + System.getProperty("java.home"));
		}
		return sb.toString();
	}

	public static String guid() {
		return GUID_PREFIX + guidGenerator.decrementAndGet();
	}

	/**
	 * enum.valueOf на стероидах!
	 * 
	 * @param enumType
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static <T extends Enum<T>> T parseEnum(Class<T> enumType, String name, T defaultValue)
	{
		try
		{
			if (name == null || name.length() == 0)
				return defaultValue;
			return Enum.valueOf(enumType, name.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/** Возвращает DecimalFormat для отображения суммы (с разделением разрядов, точностью 2)*/
	public static DecimalFormat getDecimalFormatSumma()
	{
		return new DecimalFormat("###,###,###,##0.00");
	}

	/**
	 * Проверка файлов на доступность для чтения.
	 * 
	 * @param files - массив проверяемых файлов,
	 * @return перечисление файлов, недоступных для чтения, через перевод строки, либо null.
	 */
	public static String checkCanReadFiles(File[] files)
	{
		StringBuilder result = new StringBuilder();
		for (File file : files)
		{
			if (!file.canRead())
			{
				if (result.length() > 0)
					result.append("\n");
				result.append(abbreviatePath(file, 80)); 
			}
		}
		return result.length() > 0 ? result.toString() : null;
	}

	/**
	 * Возвращает список указанных файлов.
	 * 
	 * @param files - массив файлов.
	 * @return итоговая строка с перечислением названия файлов и их размеров.
	 */
	public static String getNamesFiles(File[] files)
	{
		StringBuilder result = new StringBuilder();
		for (File file : files)
		{
			if (result.length() > 0)
				result.append("\n");
			result.append(abbreviatePath(file, 80)).append(" [" ).append( file.length()/KB).append("кб]");
		}
		return result.toString();
	}

	/**
	 * Маскирует почтовый адрес по следующему шаблону: user@mail.example будет представлен, как u**r@m**l.e*****e
	 * 
	 * @param value почтовый адрес
	 * 
	 */
	public static String maskEmail(String value)
	{
		StringBuilder result = new StringBuilder();
		for (String s2 : value.split("@"))
		{
			if (result.length() > 0) result.append('@');
			for (String s1 : s2.split("\\."))
			{
				if (result.length() > 0 && !result.toString().endsWith("@")) result.append('.');
				StringBuilder token = new StringBuilder();
				if (s1 != null)
				{
					// Если в части более двух символов
					if (s1.length() > 2)				
					{
						// то оставляем первую букву
						token.append(s1.charAt(0));
						// остальные заменяем звёздочками
						for (int i = 1; i < s1.length() -1; i++)
						{
							token.append('*');
						}
						// и оставляем последнюю букву
						token.append(s1.charAt(s1.length() - 1));
					}
					// иначе часть выводится без изменений
					else
					{
						token.append(s1);
					}
				}
				result.append( token.toString());
			}
		}
		return result.toString();
	}

	/**
	 * Маскирование телефонного номера.
	 * 
	 * @param copy - исходная строка телефонного номера,
	 * @param head - сколько цифр оставить открытыми в начале,
	 * @param tail - сколько цифр оставить открытыми в конце.
	 * 
	 * @return замаскированный телефонный номер.
	 */
	public static String maskPhoneNumber(String copy, int head, int tail)
	{
		StringBuilder str = new StringBuilder();
		if(copy != null)
		{
			int phSymbols = 0;
			for (int i = 0; i < copy.length(); i++)
			{
				if(Character.isDigit(copy.charAt(i)))
				{
					phSymbols++;
				}
			}
			int numsMask = phSymbols - head - tail;
			if(numsMask < 0)
			{
				numsMask = 0;
			}
			for (int i = 0; i < copy.length(); i++)
			{
				char c = copy.charAt(i);
				if(Character.isDigit(c))
				{
					if(head > 0)
					{
						head--;
					}
					else
					{
						if(numsMask > 0)
						{
							c = '*';
							numsMask--;
						}
					}
				}
				str.append(c);
			}
		}
		return str.toString();
	}

	/**
	 * Альтернативное маскирование данных.
	 * 
	 * @param copy - исходная строка,
	 * @return замаскированная строка.
	 */
	public static String maskConfidential(String copy)
	{
		String str = null;
		if(notBlankString(copy))
		{
			str = "";
			for (int i = 0; i < copy.length(); i++)
			{
				str += '*';
			}
		}
		return str;
	}
	
	/** Получение сокращённого строкового представления пути файла */
	private static String abbreviatePath(File file, int width)
	{
		String path = file.toString();
		if(path.length() > width)
			path = path.substring(0, width / 2 - 2) + "..." + path.substring(path.length() - width / 2 - 2);
		return path;
	}
	
	/** Список идентификаторов элементов коллекции */
	public static List<Integer> getIdList(Collection<? extends Id> collection)
	{
		return collection.stream().map( id -> id.getId()).collect( Collectors.toList());
	}
	
	/** URL-кодирование строки в указанной кодировке */
	public static String htmlEncode(String content, String charset)
	{
		try
		{
			return URLEncoder.encode(content, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException( e);
		}
	}
	
	/** Возвращает utf 8 bom */
	public static final String insertBOM()
	{
		return "\ufeff";
	}

	public static <V> List<V> concat(List<V> a, List<V> b)
	{
		if ( a == null || a.size() == 0)
		{
			if ( b == null || b.size() == 0)
			{
				return new ArrayList<>();
			}
			else
			{
				return new ArrayList<>( b);
			}
		}
		else
		{
			if ( b == null || b.size() == 0)
			{
				return new ArrayList<>( a);
			}
			else
			{
				ArrayList<V> data = new ArrayList<>( a.size() + b.size());
				data.addAll( a);
				data.addAll( b);
				return data;
			}
		}
	}

	public static <V> Iterable<V> iterable(final Collection<V> a, final Collection<V> b)
	{
		if ( a == null || a.size() == 0)
		{
			if ( b == null || b.size() == 0)
			{
				return Collections.emptyList();
			}
			else
			{
				return b;
			}
		}
		else
		{
			if ( b == null || b.size() == 0)
			{
				return a;
			}
			else
			{
				return new Iterable<V>()
				{
					@Override
					public Iterator<V> iterator()
					{
						return Stream.concat( a.stream(), b.stream()).iterator();
					}
				};
			}
		}
	}
	
	/** Обёртка для трассировки, короткий формат вызова */
	public static void logTrace( Logger log, String format, Object...args)
	{
		if( log.isTraceEnabled())
		{
			log.trace( String.format( format, Arrays.stream( args).map( String::valueOf).collect( Collectors.toList()).toArray()));
		}
	}
}
