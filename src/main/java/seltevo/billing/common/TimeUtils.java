package seltevo.billing.common;

/**
 * Прежнее имя {@link ru.seltevo.common.TimeUtils}; все функции наследуются оттуда.
 */
public class TimeUtils extends ru.seltevo.common.TimeUtils
{
}
