/*
 * Marshals any object to an XML Result, building a JAXB context from the classes it can find in
 * that object. marshal first lets the strategy rewrite the object, then gathers the constructor's
 * known classes, the model Result class and runtime classes sampled from the object. It then picks
 * or builds a root element and takes a context from a per-instance cache keyed by the class array.
 * The same strategy also creates the Marshaller, so one strategy governs both preparation and
 * output.
 */
package ru.seltevo.common.xml;

import java.beans.Introspector;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;

import ru.seltevo.common.xml.strategy.MarshallerStrategy;

/**
 * Класс для маршалинга классов, размеченных аннотациями JAXB
 *
 */
public class JAXBMarshaller {

	/**
	 * Contexts cached per instance, keyed by the exact array of bound classes; putIfAbsent below
	 * makes threads that build the same key at once end up sharing the first stored context.
	 */
	private final ConcurrentMap<ClassesKey, JAXBContext> contextCache = new ConcurrentHashMap<ClassesKey, JAXBContext>(8);
	
	private final Set<Class<?>> knownClasses;

    private final MarshallerStrategy strategy;

    public JAXBMarshaller(MarshallerStrategy strategy, Set<Class<?>> classes) {
		// The strategy's default classes are merged with the caller's set once, here; the strategy
		// must be non-null because it is used before it is stored.
		this.knownClasses = new HashSet<Class<?>>(classes.size() + 4);
		this.knownClasses.addAll(strategy.getDefaultClasses());
		this.knownClasses.addAll(classes);
        this.strategy = strategy;
	}
	
    /**
     * Преобразование в XML представление согласно исходному объекту
     * @param object Исходный объект
     * @param rootName Тэг корневого элемента
     * @param result Результат преобразования
     * @throws JAXBException 
     */
	public void marshal(Object object, String rootName, Result result) throws JAXBException {

        object = strategy.prepareForMarshal(object);
		
		Set<Class<?>> classes = new HashSet<Class<?>>();
		classes.addAll(knownClasses);
		Object root;
		// The model Result class is always bound, because a List argument is wrapped in it below.
		classes.add(ru.seltevo.common.model.Result.class);

		// A List becomes the list of a new model Result, and only its first element's class is
		// added; an empty list or a null first element adds nothing. Example: a list of two Foo
		// objects binds the known classes, Result and Foo.
		if(object instanceof List<?>) {
			List<?> list = (List<?>) object;
			root = new ru.seltevo.common.model.Result(list);
			
			if(list.size()> 0) {
				Object lo = list.get(0);
				if(lo != null) {
					classes.add(lo.getClass());
				}
			}
		}
		else if (object instanceof ru.seltevo.common.model.Result) {
			root = object;
			
			ru.seltevo.common.model.Result resultObj = (ru.seltevo.common.model.Result) object;
			if(resultObj.getList() != null && resultObj.getList().size() > 0) {
				Object lo = resultObj.getList().get(0);
				if(lo != null)
					classes.add(lo.getClass());
			}
			// Each attribute value adds at most one class: the first element of a List or other
			// Collection, or the value's own class; nulls and empty collections add nothing.
			if(resultObj.getAttributes()  != null) {
				for(Object o : resultObj.getAttributes().values()) {
					if(o instanceof List<?>) {
						List<?> l = (List<?>) o;
						if(l.size() > 0 && l.get(0) != null) {
							classes.add(l.get(0).getClass());
						}
                        continue;
					}
                    if(o instanceof Collection<?>) {
                        Collection<?> c = (Collection<?>) o;
                        Object first = c.size() > 0 ? c.iterator().next() : null;
                        if(first != null) {
                            classes.add(first.getClass());
                        }
                        continue;
                    }
                    if (o != null) {
                        classes.add(o.getClass());
                    }
				}
			}
		}
		else if (object instanceof JAXBElement<?>) {
			root = object;
			classes.add(((JAXBElement<?>) root).getDeclaredType());
		} else {
			root = object;
			classes.add(object.getClass());
		}
		// If root is already a JAXBElement, its declared type and value are taken from the
		// element, not from the wrapper object.
		final boolean isElement = root instanceof JAXBElement<?>;
		final Class<?> declaredType = isElement ? ((JAXBElement<?>) root).getDeclaredType() : root.getClass();
		final Object value = isElement ? ((JAXBElement<?>) root).getValue() : root;
		// An explicit root name always wins: the value is rewrapped under that name, even if it
		// was already an element; for a List argument the declared type is the model Result.
		if (rootName != null) {
			root = new JAXBElement<Object>(new QName(rootName), (Class<Object>) declaredType, value);
		}
		else if (!isElement && declaredType.getAnnotation(XmlRootElement.class) == null) {
			root = new JAXBElement<Object>(new QName(elementNameFor(declaredType)), (Class<Object>) declaredType, root);
		}
		Class<?>[] classesArray = classes.toArray(new Class<?>[classes.size()]);

		JAXBContext context;
		ClassesKey key = new ClassesKey(classesArray);
		context = contextCache.get(key);
		if (context == null) {
			context = JAXBContext.newInstance(classesArray);
			final JAXBContext tmpContext = contextCache.putIfAbsent(key, context);
			if (tmpContext != null) {
				context = tmpContext;
			}
		}
		final Marshaller marshaller = strategy.newMarshaller(context);
		marshaller.marshal(root, result);
	}

	/**
	 * Bean-style decapitalizing: OrderLine becomes orderLine, while a name starting with two
	 * capitals, such as URLItem, stays unchanged.
	 */
	private static String elementNameFor(Class<?> clazz) {
		// class name to JavaBean property naming convention:
		return Introspector.decapitalize(clazz.getSimpleName());
	}
	
	/**
	 * Cache key comparing class arrays element by element and in order; the hash is computed once
	 * in the constructor, so the wrapped array must not change afterwards.
	 */
	class ClassesKey {

		private final Class<?>[] classes;

		private final int hash;

		public ClassesKey(Class<?>[] classes) {
			this.classes = classes;
			this.hash = Arrays.hashCode(classes);
		}

		@Override
		public boolean equals(final Object other) {
			return Arrays.equals(this.classes, ((ClassesKey) other).classes);
		}

		@Override
		public int hashCode() {
			return this.hash;
		}
	}
}
