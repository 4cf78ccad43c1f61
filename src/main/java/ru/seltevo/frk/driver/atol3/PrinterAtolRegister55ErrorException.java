/*
 * Turns the extended error bytes held for register 55 into a readable message. The constructor
 * only stores the buffer, and getMessage hands a copy to _getMessage. _getMessage reads two
 * skipped bytes, then a code and a subcode, and for code 2, subcode 6, two more tag bytes. Known
 * code and subcode pairs map to fixed texts. Codes 1 to 3 with unmatched subcodes, and code 85,
 * fall back to a standard protocol error built from the subcode, and any other code gives an
 * unrecognized-error text.
 */
package ru.seltevo.frk.driver.atol3;

import ru.seltevo.frk.server.PrinterErrorException;
import ru.seltevo.frk.utils.BGByteBuffer;

public class PrinterAtolRegister55ErrorException extends PrinterErrorException {
    /**
     * Raw register bytes, left unconsumed so the message can be rebuilt on every call.
     */
    private BGByteBuffer data = null;
    public PrinterAtolRegister55ErrorException(BGByteBuffer data) {
        this.data = data;
    }


    /**
     * Consumes bytes from the front of the buffer it is given, so callers must pass a buffer they
     * no longer need intact.
     */
    public String _getMessage(BGByteBuffer data) {
        // the first two bytes are skipped
        data.popBeginByte();
        data.popBeginByte();
        // Byte three selects the error group, and byte four selects the case within it.
        byte code = data.popBeginByte();
        byte subCode = data.popBeginByte();
        switch (code) {
            case 1 :
                switch (subCode)	{
                    case 1 :return "Недопустимо более одной регистрации в чеке коррекции";
                    case 2 :return "Недопустимо передавать более 10 регистраций при наличии в чеке кода товарной номенклатуры в автономном режиме";
                    case 3 :return "Некорректная СНО";
                    case 4 :return "Недопустимый номер ставки налога";
                    case 5 :return "Недопустимый тип оплаты товара";
                    case 6 :return "Недопустимый тип кода товара";
                    case 7 :return "Недопустима регистрация подакцизного товара";
                    case 8 :return "При передаче налога на единицу запрещены скидки на позицию";
                    case 9 :return "При передаче скидки для печати запрещена регистрация скидки";
                    case 10 :return "Попытка провести регистрацию со СНО отличной от СНО с которым открыт чек";
                }
                break;
            case 2:
                switch (subCode) {
                    case 1 : return "Реквизит уже был записан в чеке, повтор запрещен";
                    case 2 : return "Программирование реквизитов запрещено в данном режиме работы ФН (ФН отсутствует или закрыт архив)";
                    case 3 : return "Реквизит недопустимо перепрограммировать для перерегистрации";
                    case 4 : return "Недопустимое изменение состояния реквизита";
                    case 5 : return "Недопустимое сочетание реквизитов";
                    case 6:
                        String RequisiteDecimal = "?";
                        // Any exception while reading the two tag bytes is swallowed, so the
                        // message is still returned with "?" as the tag.
                        try {
                            byte msb = data.popBeginByte();
                            // Tag bytes are read high byte first, so if byte2int yields 0..255,
                            // bytes 4 and 149 give 256*4+149 = 1173.
                            RequisiteDecimal = String.valueOf(256 * BGByteBuffer.byte2int(msb) + BGByteBuffer.byte2int(data.popBeginByte()));
                        } catch (Exception e) { }
                        return "Не задан необходимый реквизит для совершения операции (тег: " + RequisiteDecimal + ")";
                    case 7 : return "Невозможно записать данные в буфер позиции (не была подана команда <EAh>)";
                    case 8 : return "Невозможно записать реквизит чека, начато формирование позиции (была подана команда <EAh>)";
                    case 9 : return "Невозможно запрограммировать реквизит, он уже напечатан";
                    case 10 : return "Переполнен буфер реквизитов";
                    case 11 : return "Некорректный код причины перерегистрации (тег 1205)";
                }
                break;
            // Unmatched subcodes here fall through into case 85 and so reach the standard protocol
            // message.
            case 3 : switch (subCode) {
                case 1 : return "Печать фискального отчета прервана, необходим повтор команды печати отчета" ;
                case 2 : return "Неисправимая ошибка ФН";
                case 3 : return "Получение документа из ФН прервано";
            }
            case 85 : break;
            default: return "Нераспознанная ошибка";
        }
        // The subcode, not the code, is reused as a standard protocol error number.
        return "Стандартная ошибка протокола: " + new PrinterAtolErrorException(BGByteBuffer.byte2int(subCode)).toString();
    }

    @Override
    public String getMessage() {
        // _getMessage parses a copy, so the buffer stays whole for later calls.
        return "Расширенная ошибка регистра 55 (" + this.data.toString() + "): " + _getMessage(new BGByteBuffer(data));
    }

    /**
     * Builds a sample with code 2, subcode 6 and tag bytes 4 and 149, then throws it uncaught so
     * the JVM prints the decoded message.
     */
    public static void main(String args[]) throws PrinterAtolRegister55ErrorException {
        BGByteBuffer data = new BGByteBuffer();
        data.pushEnd((byte)0);
        data.pushEnd((byte)0x4A);
        data.pushEnd((byte)2);
        data.pushEnd((byte)6);
        data.pushEnd((byte)4);
        data.pushEnd((byte)149);
        data.pushEnd((byte)0);
        data.pushEnd((byte)0);

        throw new PrinterAtolRegister55ErrorException(data);
    }
}
