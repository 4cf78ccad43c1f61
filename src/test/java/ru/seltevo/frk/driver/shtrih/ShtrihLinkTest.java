package ru.seltevo.frk.driver.shtrih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import ru.seltevo.frk.server.PrinterConnectException;
import ru.seltevo.frk.utils.SerialParameters;

/**
 * The Shtrih link layer of shtrih, shtrih2 and zshtrih against scripted device bytes (FakeSerialPort):
 * ENQ answered by NAK, the command by ACK, then the reply frame (the port opened on the script).
 */
public class ShtrihLinkTest {

    static final int[] NAME = {0xFC, 0, 0, 0, 1, 12, 19, 0, 'A', 'B'};
    static final String NAME_TEXT = "AB (тип:ККМ/ФР, модель:19, протокол:1.12, язык:0(RU))";

    /** the reply frame STX LEN DATA LRC; a non-zero spoil breaks the LRC */
    static String frame(int spoil, int... data) {
        StringBuilder s = new StringBuilder(String.format("02 %02X", data.length));
        int lrc = data.length;
        for (int b : data) {
            s.append(String.format(" %02X", b));
            lrc ^= b;
        }
        return s.append(String.format(" %02X", lrc ^ spoil)).toString();
    }

    @Test
    public void replyWithBadLrc() throws Exception {
        // shtrih and zshtrih drop it (no name); shtrih2 NAKs it and takes the resent reply after its next ENQ
        final String bad = "15 06 " + frame(1, NAME);
        ShtrihFRKPrinter shtrih = new ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake(bad); }};
        assertNull(shtrih.getName());
        ru.seltevo.frk.driver.zshtrih.ShtrihFRKPrinter zshtrih = new ru.seltevo.frk.driver.zshtrih.ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake(bad); }};
        assertNull(zshtrih.getName());
        ru.seltevo.frk.driver.shtrih2.ShtrihFRKPrinter shtrih2 = new ru.seltevo.frk.driver.shtrih2.ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake("15 06 " + frame(1, NAME) + " 06 " + frame(0, NAME)); }};
        assertEquals(NAME_TEXT, shtrih2.getName());
    }

    @Test
    public void replyToAnotherCommand() throws Exception {
        final String other = "15 06 " + frame(0, 0x10, 0, 30);
        ShtrihFRKPrinter shtrih = new ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake(other); }};
        try {
            shtrih.getName();
            fail();
        } catch (PrinterConnectException e) {
            assertEquals("protocol error: not equals code from ask and reply", e.getMessage());
        }
        ru.seltevo.frk.driver.shtrih2.ShtrihFRKPrinter shtrih2 = new ru.seltevo.frk.driver.shtrih2.ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake(other); }};
        try {
            shtrih2.getName();
            fail();
        } catch (PrinterConnectException e) {
            assertEquals("protocol error: not equals code from ask (0xFC) and reply (0x10)", e.getMessage());
        }
    }

    @Test
    public void statusRefusedOnce() throws Exception {
        // shtrih waits out a NAKed status command and polls again: not printing (submode 0)
        ShtrihFRKPrinter shtrih = new ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake("15 15 15 06 " + frame(0, 0x10, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)); }};
        shtrih._waitToNoPrint(1, 2);
    }

    @Test
    public void saleRefused() throws Exception {
        // a sale the device NAKs fails instead of passing as registered
        ShtrihFRKPrinter shtrih = new ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake("15 15"); }};
        try {
            shtrih.sale(10000, 1000, 1, "Услуга", 0, 0, 0, 0);
            fail();
        } catch (PrinterConnectException e) {
            assertEquals("sale: no valid reply to the command posted", e.getMessage());
        }
        ru.seltevo.frk.driver.zshtrih.ShtrihFRKPrinter zshtrih = new ru.seltevo.frk.driver.zshtrih.ShtrihFRKPrinter(new SerialParameters(), 1, 30, null) {{ _open_fake("15 15"); }};
        try {
            zshtrih.sale(10000, 1000, 1, "Услуга", 0, 0, 0, 0);
            fail();
        } catch (PrinterConnectException e) {
            assertEquals("sale: no valid reply to the command posted", e.getMessage());
        }
    }
}
