/*
 * Marshalling settings for action responses: the context always includes Id, IdTitle and Result,
 * objects go to the marshaller unchanged, and each new marshaller writes UTF-8 without an XML
 * declaration.
 */
package ru.seltevo.common.xml.strategy;

import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Result;

/**
 * Маршалинг ответа действия: фрагмент в UTF-8, в контексте Id, IdTitle и Result.
 */
public class ActionMarshallerStrategy implements MarshallerStrategy {

	@Override
	public Collection<Class<?>> getDefaultClasses() {
		return Arrays.<Class<?>>asList(Id.class, IdTitle.class, Result.class);
	}

	@Override
	public Object prepareForMarshal(Object object) {
		return object;
	}

	@Override
	public Marshaller newMarshaller(JAXBContext context) throws JAXBException {
		final Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		// Fragment mode leaves out the XML declaration, so the output can be placed inside another
		// document.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		return marshaller;
	}
}
