package ru.seltevo.bgbilling.plugins.cashcheck.common;

import java.io.Serializable;

/**
 * Результат печати чека, возвращаемый CashcheckService
 */
public class PrintCheckData
	implements Serializable
{
}
