/*
 * Exception for a fiscal printer that turns a numeric device error code into readable text. A
 * fixed table maps each known code to a Russian message, and getMessageString formats a code as
 * "#code: text", adding the optional details string when there is one. The int constructor stores
 * details for that formatting, while the String constructor leaves details unset.
 */
package ru.seltevo.frk.driver.starrus;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.frk.server.PrinterErrorException;

public class PrinterStarrusException extends PrinterErrorException {

    /**
     * Коды ошибок ККТ.
     */

    private Map<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(0x01, "Неизвестная команда ФН");
        put(0x02, "Состояние ФН не соответствует присланной команде");
        put(0x03, "Ошибка ФН");
        put(0x04, "Ошибка контрольной суммы команды ФН");
        put(0x05, "Закончен срок эксплуатации ФН");
        put(0x06, "Архив ФН переполнен");
        put(0x07, "Дата и время не соответствую логике работы ФН");
        put(0x08, "Запрошенные данные отсутствуют в архиве ФН");
        put(0x09, "Некорректные параметры команды ФН");
        put(0x10, "Размер передаваемых данных превысил допустимый");
        put(0x11, "Нет транспортного соединения с ОФД");
        put(0x12, "Исчерпан ресурс криптографического сопроцессора ФН. Требуется закрыть фискальный режим");
        put(0x14, "Ресурс для хранения документов для ОФД исчерпан");
        put(0x15, "Исчерпан ресурс ожидания хранения данных в ФН");
        put(0x16, "Продолжительность смены долее 24 часов");
        put(0x17, "Неверная разница во времени между 2 операциями (более 5 минут)");
        put(0x20, "Сообщение от ОФД не может быть принято");
        put(0x28, "Ничего важного не изменилось, перерегистрация не нужна");
        put(0x29, "ИНН и регистрационный номер не должны меняться");
        put(0x33, "Параметр команды содержит неверные данные");
        put(0x34, "Отсутствуют данные для команды");
        put(0x37, "Команда не реализована");
        put(0x39, "Внутренняя ошибка устройство");
        put(0x3C, "Смена открыта");
        put(0x3D, "Смена не открыта");
        put(0x45, "Сумма всех оплат меньше итога чека");
        put(0x46, "Не хватает наличности в кассе");
        put(0x49, "Неверный тип документа для данной команды");
        put(0x4A, "Чек открыт");
        put(0x4D, "Сумма безналичных видов оплаты больше итога чека");
        put(0x4F, "Неверный пароль для данной команды");
        put(0x50, "Данные печатаются");
        put(0x55, "Чек закрыт");
        put(0x5A, "Скидка больше итога по строке");
        put(0x5E, "Неверная команда");
        put(0x5F, "Сторно больше итога чека");
        put(0x6D, "Не хватает оборота по налогу");
        put(0x72, "Команда не допустима в этом подрежиме");
        put(0x73, "Команда не допустима в этом состоянии устройства");
        put(0x7C, "Ошибочная дата");
        put(0x7D, "Неверно сформированная дата");

        put(0x8E, "Нулевой итог чека");
        put(0xC0, "Ожидание подтверждения даты");
        put(0xC4, "Номер смены в ФН не соответствует номеру смены в устройстве");
        put(0xC8, "Тайм-аут принтера");

        put(0xCF, "Неправильная дата/время");
        put(0xD0, "Документ не содержит товарных позиций");
        put(0xEE, "Номер группы, пришедший от сервера FCE не соответствует группе устройства");
        put(0xEF, "Истёк срок аренды устройства");
        put(0xF0, "Ошибка при выполнении комплексной команды (см. п. 2.4)");
        put(0xF1, "Неизвестная команда в пакете");
        put(0xF2, "Пустой запрос");
        put(0xF3, "Отсутствует идентификатор запроса RequestId");
        put(0xF4, "Ошибка при конвертации в JSON");
        put(0xF5, "Отсутствует идентификатор пакетного запроса RequestId");
        put(0xF6, "Ошибка при конвертации из JSON");
        put(0xF7, "Несуществующая смена");
        put(0xF8, "Изменены регистрационные параметры");
        put(0xF9, "Ошибка транспортного уровня при получении данных из архива ФН");
        put(0xFA, "Основная плата устройства не отвечает");
        put(0xFC, "Неверная контрольная сумма файла");
        put(0xFD, "Прочие ошибки принтера");
        put(0xFE, "Принтер в оффлайне");
        put(0xFF, "Фатальная ошибка устройства");
    }};

    /**
     * Extra text appended after the code's message. It is set only by the int constructor and
     * stays null when the String constructor is used.
     */
    private String details;

    /**
     * The int goes to the superclass constructor, and details is kept so getMessageString can
     * append it.
     */
    public PrinterStarrusException(int commandCode, String details) {
        super(commandCode);
        this.details = details;
    }

    /**
     * Plain-message form; details stays null, so nothing is appended by getMessageString.
     */
    public PrinterStarrusException(String message) {
        super(message);
    }

    @Override
    protected String getMessageString(int errorCode) {
        String eCode = null;
        String message;
        // The code is printed in decimal because an int is concatenated into the string. For
        // example, errorCode 0x3D gives "#61: Смена не открыта".
        if (errorMessages.containsKey(errorCode)) {
            message = "#" + errorCode + ": " + errorMessages.get(errorCode);
        } else {
            // Any code missing from the table lands here, including gaps inside the listed ranges.
            // For example, 0x13 gives "#19: Недокументированная протоколом ошибка".
            message = "#" + errorCode + ": Недокументированная протоколом ошибка";
        }
        // Details follow the message after one space. With details "abc", code 0x3D becomes "#61:
        // Смена не открыта abc".
        if (this.details != null) {
            message += " " + details;
        }
        return message;
    }
}
