package ru.seltevo.frk.driver.starrus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.seltevo.frk.driver.shtrih.ShtrihDriversTest.NOT_IMPLEMENTED;
import static ru.seltevo.frk.driver.shtrih.ShtrihDriversTest.send;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.frk.client.CmdProtocolClient;
import ru.seltevo.frk.server.CashServerProcess;
import ru.seltevo.frk.standin.StarrusServer;

/**
 * The starrus driver in the cash server, the stand-in of the device's JSON batch API on 127.0.0.1.
 */
public class StarrusDriverTest {

    @Test
    public void jobs() throws Exception {
        try (StarrusServer device = new StarrusServer(0, 30, 0)) {
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("address", "127.0.0.1");
            settings.put("port", String.valueOf(device.port()));
            try (CashServerProcess server = new CashServerProcess("ru.seltevo.frk.driver.starrus.Driver", settings);
                 CmdProtocolClient client = server.client()) {
                assertNull(send(client, true, "printtext", "30", "Строка 1", "!CUT%)"));
                assertEquals("--РП Система 1ФА", send(client, true, "name", "30"));
                assertTrue(send(client, true, "status", "30").contains("\nКод состояния устройства: #4:Смена закрыта\n"));
                for (String job : new String[] {"buzzer", "xreport", "zreport", "openday", "repeatcheck", "cancelcheck"}) {
                    assertNull(send(client, true, job, "30"));
                }
                // openday already succeeded in the loop, so a second one fails with #60, shift
                // open.
                assertEquals("#60: Смена открыта", send(client, false, "openday", "30"));
                // Change is 500.00 - (123.45 + 364.50) = 12.05.
                assertEquals("12.05", send(client, true, "check", "30", "500.00", "STRING", "Договор 1", "", "123.45", "Товар 1", "1",
                        "364.50", "Товар 2", "2", "PAYOBJECT_ITEM", "4", "", "CUSTOMEREMAIL", "a@b.c", ""));
                // The PAYOBJECT_ITEM value 4 must reach the batch as LineAttribute 4.
                assertTrue(device.lastBatch, device.lastBatch.contains("\"LineAttribute\":4"));
                assertEquals("0.00", send(client, true, "checkreturn", "30", "0", "0.29", "Товар 1", "1"));
                // purecommand passes a command name and its JSON after the semicolon, and returns
                // the raw JSON reply.
                assertTrue(send(client, true, "purecommand", "30", "LongDeviceStatus;{\"Password\":30}").contains("\"Mode\":2"));
                for (String job : new String[] {"divreport", "continueprint"}) {
                    // divreport and continueprint are expected to be refused.
                    assertEquals(NOT_IMPLEMENTED, send(client, false, job, "30"));
                }
                assertEquals(NOT_IMPLEMENTED, send(client, false, "closecheck_fix", "30", "0.29"));
                assertEquals(NOT_IMPLEMENTED, send(client, false, "returnscheck", "30", "1", "0.29", "Товар 1"));

                // The value 1 in place of 30 is refused with #79.
                assertEquals("#79: Неверный пароль для данной команды", send(client, false, "status", "1"));
                assertEquals("Денег внесено (100.00) меньше суммы чека (123.45)",
                        send(client, false, "check", "30", "100.00", "123.45", "Товар 1", "1"));
            }
        }
    }
}
