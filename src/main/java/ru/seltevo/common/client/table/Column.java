package ru.seltevo.common.client.table;

/**
 * Column classes that pick a cell renderer: a column declared with one of them is shown with the
 * matching renderer of AbstractBGUTable. The date markers are dates, so the sorter compares them
 * as dates.
 */
public class Column
{
    /** dd.MM.yyyy */
    public static class Date extends java.util.Date
    {
    }

    /** dd.MM.yyyy HH:mm:ss */
    public static class DateTime extends java.util.Date
    {
    }

    /** dd.MM.yyyy HH */
    public static class DateHour extends java.util.Date
    {
    }

    /** a radio button */
    public static class Radio
    {
    }
}
