/*
 * Holds one line's data: an amount, a text, a division number and two optional integer codes, set
 * once through a constructor and read back through getters or the public code fields.
 */
package ru.seltevo.frk.utils;

import java.math.BigDecimal;

public class CheckLine {

	private BigDecimal summa;
	private String text;
	private int division;
	public Integer payMethod = null; //признак способа расчета
	public Integer payObject = null; //признак предмета расчета

	public CheckLine(BigDecimal summa, String text, int division) {
		// Passes null for both codes, so lines built this way carry no codes.
		this(summa, text, division, null, null);
	}

	public CheckLine(BigDecimal summa, String text, int division, Integer payMethod, Integer payObject) {
		this.summa = summa;
		this.text = text;
		this.division = division;
		this.payMethod = payMethod;
		this.payObject = payObject;
	}

	public BigDecimal getSumma() {
		return summa;
	}

	public String getText() {
		return text;
	}

	public int getDivision() {
		return division;
	}

	@Override
	public String toString() {
		// toPlainString avoids exponent form (1E+2 prints as 100), and a null amount prints as
		// null; the two codes are not included.
		return "[" + (summa != null ? summa.toPlainString() : null) + "," + text + "," + division + "]" + "@" + Integer.toHexString(hashCode());
	}
}
