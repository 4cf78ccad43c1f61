/*
 * Static JAXB helpers shared across the JVM: a context cache keyed by class arrays, marshalling to
 * a transform Result or a DOM Node, reading objects back from DOM, and XmlAdapter classes for
 * dates, amounts and periods. Each marshal call goes through createMarshaller, which builds the
 * context from the object's class plus Id, IdTitle, Result and an optional reference class. It
 * also goes through wrapAsElement, which supplies a root name for classes lacking @XmlRootElement.
 * Checked JAXBException is rethrown as the unchecked DataBindingException.
 */
package ru.seltevo.common.xml;

import java.beans.Introspector;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.xml.strategy.ActionMarshallerStrategy;

/**
 * Функции маршалинга, демаршалинга с XML, в том числе DOM.
 * 
 * 
 */
public class JAXBUtils {

	/**
	 * Equality uses Arrays.equals, so order matters: (A, B) and (B, A) are separate keys and get
	 * separate contexts.
	 */
	private static final class ContextKey {

		final Class<?>[] classes;

		/**
		 * @param classes
		 *            classes to be bound
		 * @throws JAXBException
		 */
		public ContextKey(Class<?>... classes) throws JAXBException {
			// The array is kept as passed; the calls in this class list their classes as varargs,
			// which builds a new array for each call.
			this.classes = classes;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(classes);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			ContextKey other = (ContextKey) obj;
			if (!Arrays.equals(classes, other.classes))
				return false;
			return true;
		}

	}

	/**
	 * Created with the SOFT reference type for both keys and values.
	 */
	private static final ConcurrentReferenceHashMap<ContextKey, JAXBContext> contextCache = new ConcurrentReferenceHashMap<ContextKey, JAXBContext>(
			ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.SOFT);

	/**
	 * Возвращает контекст JAXB с кэшированием instance, в пределах JVM
	 * 
	 * @param classes
	 *            classes to be bound
	 * @return instance
	 * @throws JAXBException
	 */
	public static <T> JAXBContext getContext(final Class<?>... classes) throws JAXBException {
		// Lookup and insert are not atomic: two threads missing at once each build a context, the
		// later put replaces the earlier, and each caller returns the one it built.
		final ContextKey key = new ContextKey(classes);
		JAXBContext context = contextCache.get(key);
		if (context != null) {
			return context;
		}
		context = JAXBContext.newInstance(classes);
		contextCache.put(key, context);
		return context;
	}

	/**
	 * Classes are passed in a fixed order: the object's class, or the declared type of a
	 * JAXBElement, then the optional reference class, then Id, IdTitle and Result. The fixed order
	 * lets repeated calls hit the same cache key.
	 */
	private static Marshaller createMarshaller(final Object object, final Class<?> referenceClass) {
		try {
			final JAXBContext context;
			if (object instanceof JAXBElement<?>)
				if (referenceClass != null) {
					context = getContext(((JAXBElement<?>) object).getDeclaredType(), referenceClass, Id.class, IdTitle.class, Result.class);
				} else {
					context = getContext(((JAXBElement<?>) object).getDeclaredType(), Id.class, IdTitle.class, Result.class);
				}
			else {
				if (referenceClass != null) {
					context = getContext((Class<?>) object.getClass(), referenceClass, Id.class, IdTitle.class, Result.class);
				} else {
					context = getContext((Class<?>) object.getClass(), Id.class, IdTitle.class, Result.class);
				}
			}
			// A new strategy and marshaller are created on every call, so no Marshaller is shared
			// between threads.
			return new ActionMarshallerStrategy().newMarshaller(context);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	private static Object wrapAsElement(final Object object) {
		if (!(object instanceof JAXBElement<?>)) {
			// если нет аннотации XmlRootElement
			final Class<?> declaredType = object.getClass();
			if (declaredType.getAnnotation(XmlRootElement.class) == null) {
				return new JAXBElement<Object>(new QName(Introspector.decapitalize(declaredType.getSimpleName())), (Class<Object>) declaredType,
						object);
			}
		}
		return object;
	}

	/**
	 * Преобразование объекта с JAXB-аннотациями в XML.
	 * 
	 * @param object
	 *            Преобразуемый объект
	 * @param result
	 *            Результат преобразования
	 */
	public static void marshal(Object object, final javax.xml.transform.Result result) {
		try {
			createMarshaller(object, null).marshal(wrapAsElement(object), result);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}

	public static void marshal(Object object, final Node node) {
		try {
			createMarshaller(object, null).marshal(wrapAsElement(object), node);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}
			
	/**
	 * Маршалинг обобщенной результирующей таблицы со ссылкой.
	 * 
	 * @param object Результирующая таблица
	 * @param referenceClass Класс ссылки в строке таблице
	 * @param node Во что преобразовать
	 */
	public static <T> void marshal(Result<T> object, Class<T> referenceClass, final Node node) {
		try {
			// referenceClass is put into the context next to Result so the row reference type is
			// bound as well.
			createMarshaller(object, referenceClass).marshal(wrapAsElement(object), node);
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}	

	public static <T> T unmarshal(Node node, String xpath, Class<T> declaredType) {
		// The XPath is resolved by XMLUtils.selectElement, and the found node is read with JAXB's
		// static convenience API, not with the cached contexts above.
		Node n = XMLUtils.selectElement(node, xpath);
		return JAXB.unmarshal(new DOMSource(n), declaredType);
	}
	
	/**
	 * Unmarshall result.
	 * 
	 * @param doc XML Document
	 * @param referenceClass Класс ссылки в строке таблицы
	 */
	public static <T> Result<T> unmarshalResult(final Document doc, final Class<T> referenceClass) {
		try {
			// Reads the namespaced result element directly under the data root. Passing
			// Result.class as the declared type binds that element to Result regardless of its
			// name.
			final JAXBContext context = getContext(Result.class, Id.class, IdTitle.class, referenceClass);
			final JAXBElement<Result> resultElement = context.createUnmarshaller().unmarshal(
					new DOMSource(XMLUtils.selectElement(doc, "/data/*[namespace-uri()='http://common.seltevo.ru' and local-name()='result']")), Result.class);
			return (Result<T>) resultElement.getValue(); 
		} catch (JAXBException e) {
			throw new DataBindingException(e);
		}
	}
	
	/**
	 * адаптер для работы с xs:dateTime
	 */
	public static class DateTimeAdapter extends XmlAdapter<String, Date> {
		@Override
		public String marshal(Date v) throws Exception {
			if (v != null) {
				// The calendar uses the default time zone, so printDateTime writes the instant
				// with that zone's offset.
				GregorianCalendar dt = new GregorianCalendar();
				dt.setTime(v);
				return DatatypeConverter.printDateTime(dt);
			}
			return null;
		}
		
		@Override
		public Date unmarshal(String v) throws Exception {
			return DatatypeConverter.parseDateTime(v).getTime();
		}
	}
	
	/**
	 * адаптер для работы с суммами
	 */
	public static class SummaAdapter extends XmlAdapter<String, BigDecimal> {
		@Override
		public String marshal(BigDecimal v) throws Exception {
			if (v != null) {
				// Formatting is delegated to Utils.formatBigDecimal with 2 as its second argument;
				// a null amount maps to null.
				return Utils.formatBigDecimal(v, 2);
			}
			return null;
		}
		
		@Override
		public BigDecimal unmarshal(String v) throws Exception {
			// Only BigDecimal number syntax is accepted; any other text makes the constructor
			// throw NumberFormatException.
			return new BigDecimal(v);
		}
	}
	
	/**
	 * адаптер для работы с xs:date
	 */
	public static class DateAdapter extends XmlAdapter<String, Date> {
		@Override
		public String marshal(Date v) throws Exception {
			if (v != null) {
				GregorianCalendar dt = new GregorianCalendar(0,0,0);
				dt.setTime(v);
				return DatatypeConverter.printDate(dt);
			}
			return null;
		}
		
		@Override
		public Date unmarshal(String v) throws Exception {
			return DatatypeConverter.parseDate(v).getTime();
		}
	}
	
	/**
	 * адаптер для хранения периода в строке
	 */
	public static class PeriodAdapter extends XmlAdapter<String, Period> {

		/**
		 * от начала периода | от конца периода
		 */
		@Override
		public String marshal(Period v) throws Exception {
			// Output is "from|to", with a side left empty when its calendar is null; a Period with
			// neither bound becomes just "|".
			if (v != null) {
				StringBuilder marshalPeriod = new StringBuilder();
				final Calendar dateFromCalendar = v.getDateFromCalendar();
				if(dateFromCalendar!=null) {
					marshalPeriod.append(DatatypeConverter.printDate(dateFromCalendar));
				}
			
				marshalPeriod.append("|");
				
				final Calendar dateToCalendar = v.getDateToCalendar();
				if(dateToCalendar!=null){
					marshalPeriod.append(DatatypeConverter.printDate(dateToCalendar));
				}
				return marshalPeriod.toString();
			}
			return null;
		}

		@Override
		public Period unmarshal(String v) throws Exception {
			final Period period = new Period();
			
			// Parsing follows the position of the first "|": "A|B" sets both dates, "|B" only the
			// end, "A|" only the start. "|", the empty string and null set nothing, and an empty
			// Period is returned rather than null.
			if(v!=null && v.indexOf("|")>0) {
				period.setDateFrom(DatatypeConverter.parseDate(v.substring(0, v.indexOf("|"))).getTime());
			}
			
			// indexOf+1 equals the length only when "|" is the last character, or when the string
			// is empty. Text with no "|" gives indexOf -1, so it is parsed whole as the end date.
			if(v!=null && v.indexOf("|")+1 != v.length() ) {	// дата окончания не пуста
				period.setDateTo(DatatypeConverter.parseDate(v.substring(v.indexOf("|")+1)).getTime());
			}
			
			return period;
		}
		
	}
	
	/**
	 * адаптер для хранения периода в строке - аналог PeriodAdapter, но со временем.
	 */
	public static class PeriodWithTimeAdapter extends XmlAdapter<String, PeriodWithTime> {

		/**
		 * от начала периода | от конца периода
		 */		
		@Override
		public String marshal(PeriodWithTime v) throws Exception {		
			// Same "from|to" layout as PeriodAdapter, but with xs:dateTime sides converted from
			// LocalDateTime through TimeUtils; a side stays empty when its converted calendar is
			// null.
			if (v != null) {
				final StringBuilder marshalPeriod = new StringBuilder();		
				final Calendar periodStartCalendar = TimeUtils.convertLocalDateTimeToCalendar(v.getLocalDateTimeFrom());
				if (periodStartCalendar != null) {
					marshalPeriod.append(DatatypeConverter.printDateTime(periodStartCalendar));
				}		
				marshalPeriod.append("|");
				
				final Calendar periodEndCalendar = TimeUtils.convertLocalDateTimeToCalendar(v.getLocalDateTimeTo());
				if (periodEndCalendar != null) {
					marshalPeriod.append(DatatypeConverter.printDateTime(periodEndCalendar));
				}
				 
				return marshalPeriod.toString();
			}
			
			return null;
		}

		@Override
		public PeriodWithTime unmarshal(String v) throws Exception {
			final PeriodWithTime period = new PeriodWithTime();
			
			// Same position rules as PeriodAdapter.unmarshal; each parsed Date is turned back into
			// a LocalDateTime through TimeUtils.
			if (v != null && v.indexOf("|") > 0) {
				period.setLocalDateTimeFrom(TimeUtils.convertDateToLocalDateTime(DatatypeConverter.parseDateTime(v.substring(0, v.indexOf("|"))).getTime()));
			}
			
			if (v != null && v.indexOf("|") + 1 != v.length()) {	// дата окончания не пуста
				period.setLocalDateTimeTo(TimeUtils.convertDateToLocalDateTime(DatatypeConverter.parseDateTime(v.substring(v.indexOf("|") + 1)).getTime()));
			}
			
			return period;
		}
		
	}
}
