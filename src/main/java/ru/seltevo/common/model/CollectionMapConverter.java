package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Преобразователь коллекции пар ключ-значение для конвертации коллеции объектов одного типа в коллекцию объектов другого типа со сртоением мапы по ключу.
 */
public abstract class CollectionMapConverter<F, MK, MV>
{
    /**
     * Выполняет конвертацию элемента иходной коллеции в элемент новой коллекции.
     * 
     * @param from
     *            элемент исходной коллекции
     * @return элемент новой коллекции
     */
    protected abstract Pair<MK, MV> convert( final F from );

    /**
     * Конвертирует множество исходных объектов в мапу нового типа.
     * 
     * @param from
     *            множество исходных объектов
     * @return мапа объектов нового типа
     */
    public Map<MK, MV> getMap( final Collection<F> from )
    {
        // A later pair with the same key overwrites the earlier value, so the map can have fewer
        // entries than the input.
        final Map<MK, MV> map = new HashMap<MK, MV>();

        for( final F item : from )
        {
            final Pair<MK, MV> entry = convert( item );
            map.put( entry.getFirst(), entry.getSecond() );
        }

        return map;
    }

    /**
     * Keeps every value per key in input order. Pairs (1,a), (2,b), (1,c) give {1=[a,c], 2=[b]}.
     */
    public Map<MK, List<MV>> getMapOfList( final Collection<F> from )
    {
        final Map<MK, List<MV>> map = new HashMap<MK, List<MV>>();

        for( final F item : from )
        {
            final Pair<MK, MV> entry = convert( item );
            List<MV> values = map.get( entry.getFirst() );
            if( values == null )
                map.put( entry.getFirst(), values = new ArrayList<MV>() );

            values.add( entry.getSecond() );
            map.put( entry.getFirst(), values );
        }

        return map;
    }
}
