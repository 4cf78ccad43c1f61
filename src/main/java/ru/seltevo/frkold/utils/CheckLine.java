/*
 * Immutable line of a check: a BigDecimal sum, a text and a division number, fixed in the
 * constructor and exposed through getters only.
 */
package ru.seltevo.frkold.utils;

import java.math.BigDecimal;

public class CheckLine {
    private BigDecimal summa;
    private String text;
    private int division;
    
    public CheckLine(BigDecimal summa, String text, int division) {
        this.summa = summa;
        this.text = text;
        this.division = division;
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
}
