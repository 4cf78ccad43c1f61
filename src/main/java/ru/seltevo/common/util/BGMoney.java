/*
 * BGMoney holds a money value as a long count of hundredths, so 12.34 is stored as 1234; every
 * constructor converts its input to that integer, and comparison, equality, arithmetic and text
 * output all work on it.
 */
package ru.seltevo.common.util;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;

public class BGMoney implements Comparable<BGMoney> {

	public static final BGMoney ZERO = new BGMoney(0);

	@XmlAttribute(name = "mde")
	private long amount;

	// масштаб, 2 знака после запятой
	private int scale = 100;
	private BigDecimal scaleDecimal = new BigDecimal(scale);
	// количество знаков после запятой, соответствует количеству нулей в scale
	private int fractionDigits = 2;

	/**
	 * Для jaxb
	 */
	public BGMoney() {
		this(0);
	}

	public BGMoney(long amount) {
		this.amount = amount;
	}

	public BGMoney(BigDecimal money) {
		// longValue drops any digits beyond the second fraction digit instead of rounding.
		amount = money.multiply(scaleDecimal).longValue();
	}

	public BGMoney(double d) {
		// Rounds to the nearest hundredth, so 0.005 becomes 1.
		amount = Math.round(d * scale);
	}

	public BGMoney(String s) throws NumberFormatException {
		char[] chars = s.toCharArray();
		long p = 1;
		boolean fractional = false;
		// Digits are read right to left, each weighted by p; "-3.07" gives 7, then 307, then -307.
		for (int i = chars.length - 1; i >= 0; i--) {
			char c = chars[i];
			if (Character.isDigit(c)) {
				amount += (p * (c - '0'));
				p *= 10;
			} else if (c == '.') {
				// A dot is accepted only with exactly two digits after it, so "12.5" throws.
				if (p == scale) {
					fractional = true;
				} else {
					throw new NumberFormatException("неверное количество знаков после запятой в '" + s + "'");
				}
			} else if (c == '-') {
				if (i == 0) {
					amount = -amount;
				} else {
					throw new NumberFormatException("минус не первый в '" + s + "'");
				}
			} else {
				throw new NumberFormatException("плохой символ '" + c + "' в '" + s + "'");
			}
		}
		// Text without a dot is a whole amount: "12" becomes 1200.
		if (!fractional) {
			amount *= 100;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		long value = amount;
		if (value < 0) {
			sb.append("-");
			value = -value;
		}
		sb.append(value / scale).append(scale > 1 ? "." : "");
		long rem = value % scale;
		// Two fraction digits are always printed: 1200 gives "12.00", and -307 gives "-3.07".
		long exp = scale / 10;
		// fractionDigits должен соответствовать количеству нулей в scale
		for (int i = fractionDigits; i > 0; i--) {
			sb.append(rem / exp);
			rem = rem % exp;
			exp = exp / 10;
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BGMoney money = (BGMoney) o;

		if (amount != money.amount) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (amount ^ (amount >>> 32));
		result = 31 * result + scale;
		return result;
	}

	public String toHumanString() {
		throw new UnsupportedOperationException();
	}

	public BigDecimal toBigDecimal() {
		// Dividing by 100 at two decimal places is always exact, so no rounding is needed.
		return new BigDecimal(amount).divide(scaleDecimal, fractionDigits, BigDecimal.ROUND_UNNECESSARY);
	}


	public BGMoney multiply(BGMoney money) {
		// Truncating division: 150 × 200 / 100 = 300, that is 1.50 × 2.00 = 3.00.
		return new BGMoney(amount * money.amount / scale);
	}

	public BGMoney add(BGMoney money) {
		return new BGMoney(this.amount + money.amount);
	}

	@Override
	public int compareTo(BGMoney o) {
		return amount == o.amount ? 0 : (amount < o.amount ? -1 : 1);
	}
}
