package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Преобразователь коллекции результатов запроса для конвертации коллеции объектов одного типа в коллекцию объектов другого типа.
 * 
 * @deprecated
 */
@Deprecated
public abstract class CollectionConverter<F, S>
{
    /**
     * Выполняет конвертацию элемента иходной коллеции в элемент новой коллекции.
     * 
     * @param from
     *            элемент исходной коллекции
     * @return элемент новой коллекции
     */
    protected abstract S convert( final F from );

    /**
     * Конвертирует множество исходных объектов в список нового типа.
     * 
     * @param from
     *            множество исходных объектов
     * @return список объектов нового типа
     */
    public List<S> getList( final Collection<F> from )
    {
        // Output follows the iteration order of from, with exactly one element per input,
        // duplicates included. from must not be null.
        final List<S> list = new ArrayList<S>();

        for( final F item : from )
        {
            list.add( convert( item ) );
        }

        return list;
    }

    /**
     * Конвертирует множество исходных объектов в множество нового типа.
     * 
     * @param from
     *            множество исходных объектов
     * @return множество объектов нового типа
     */
    public Set<S> getSet( final Collection<F> from )
    {
        // Converted values that are equal collapse, so the set can be smaller than the input.
        // Order is not kept.
        final Set<S> set = new HashSet<S>();

        for( final F item : from )
        {
            set.add( convert( item ) );
        }

        return set;
    }
}
