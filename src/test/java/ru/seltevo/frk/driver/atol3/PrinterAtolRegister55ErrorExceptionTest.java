package ru.seltevo.frk.driver.atol3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.seltevo.frk.utils.BGByteBuffer;

public class PrinterAtolRegister55ErrorExceptionTest {

    /** the server takes the message, then the log takes it again: both see the whole register */
    @Test
    public void messageDecodesTheSameRegisterEachTime() {
        PrinterAtolRegister55ErrorException e = new PrinterAtolRegister55ErrorException(new BGByteBuffer("00 4A 02 06 04 95"));
        String message = "Расширенная ошибка регистра 55 (00 4A 02 06 04 95): Не задан необходимый реквизит для совершения операции (тег: 1173)";
        assertEquals(message, e.getMessage());
        assertEquals(message, e.getMessage());
    }
}
