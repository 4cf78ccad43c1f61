package ru.seltevo.common.xml.strategy;

import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Настройка маршалинга JAXB: классы контекста, подготовка объекта и маршаллер.
 */
public interface MarshallerStrategy {

	Collection<Class<?>> getDefaultClasses();

	Object prepareForMarshal(Object object);

	Marshaller newMarshaller(JAXBContext context) throws JAXBException;
}
