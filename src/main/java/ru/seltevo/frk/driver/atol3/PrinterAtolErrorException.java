/*
 * Turns a numeric device error code, optionally refined by a second extended code, into a display
 * string of the form "#code: text" or "#code-extended: text". The base messages are an array
 * indexed directly by the code, with null marking codes that have no text. A small map supplies,
 * for some codes, an array of more specific texts indexed by the extended code. The constructors
 * only record the codes, and the lookup happens later in the overridden getMessageString, which
 * reads both tables and the instance's extendedCode. A code outside the tables yields an
 * "undocumented" message rather than an exception.
 */
package ru.seltevo.frk.driver.atol3;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.frk.server.PrinterErrorException;

// Справочник кодов ошибок
public class PrinterAtolErrorException
    extends PrinterErrorException
{
    /**
     * Each entry's position in the array is its error code, so entries must never be inserted or
     * removed, only replaced. A null slot and an index at or past the end are treated alike, as
     * undocumented. Only codes whose slot holds text ever reach the extended lookup.
     */
    private static String[] messages = {
        "Ошибок нет",
        "Контрольная лента обработана без ошибок (устар.)",
        null,
        null,
        null,
        null,
        null,
        null,
        "Неверная цена (сумма)",
        null,
        "Неверное количество",
        "Переполнение счетчика наличности",
        "Невозможно сторно последней операции",
        "Сторно по коду невозможно (в чеке зарегистрировано меньшее количество товаров с указанным кодом)",
        "Невозможен повтор последней операции",
        "Повторная скидка на операцию невозможна",
        "Скидка/надбавка на предыдущую операцию невозможна",
        "Неверный код товара",
        "Неверный штрих-код товара",
        "Неверный формат",
        "Неверная длина",
        "ККМ заблокирована в режиме ввода даты",
        "Требуется подтверждение ввода даты",
        null,
        "Нет больше данных для передачи ПО ККМ",
        "Нет подтверждения или отмены продажи",
        "Отчет с гашением прерван. Вход в режим невозможен.",
        "Отключение контроля наличности невозможно (не настроены необходимые типы оплаты).",
        null,
        null,
        "Вход в режим заблокирован",
        "Проверьте дату и время",
        "Дата и время в ККМ меньше чем в ЭКЛЗ/ФН",
        "Невозможно закрыть архив",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "Товар не найден",
        "Весовой штрих-код с количеством <>1.000",
        "Переполнение буфера чека",
        "Недостаточное количество товара",
        "Сторнируемое количество больше проданного",
        "Заблокированный товар не найден в буфере чека",
        "Данный товар не продавался в чеке, сторно невозможно",
        "Memo PlusTM 3TM заблокировано с ПК (устар.)",
        "Ошибка контрольной суммы таблицы настроек Memo PlusTM 3TM (устар.)",
        "Неверная команда от ККМ",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "Команда не реализуется в данном режиме ККМ",
        "Нет бумаги",
        "Нет связи с принтером чеков",
        "Механическая ошибка печатающего устройства",
        "Неверный тип чека",
        "Нет больше строк картинки",
        "Неверный номер регистра",
        "Недопустимое целевое устройство",
        "Нет места в массиве картинок",
        "Неверный номер картинки / картинка отсутствует",
        "Сумма сторно больше, чем было получено данным типом оплаты",
        "Сумма не наличных платежей превышает сумму чека",
        "Сумма платежей меньше суммы чека",
        "Накопление меньше суммы возврата или аннулирования",
        null,
        "Переполнение суммы платежей",
        "Предыдущая операция незавершена",
        "Ошибка GSM-модуля",
        null,
        null,
        "Данная модель ККМ не может выполнить команду",
        "Неверная величина скидки / надбавки",
        "Операция после скидки / надбавки невозможна",
        "Неверная секция",
        "Неверный вид оплаты",
        "Переполнение при умножении",
        "Операция запрещена в таблице настроек",
        "Переполнение итога чека",
        "Открыт чек аннулирования – операция невозможна",
        null,
        "Переполнение буфера контрольной ленты",
        null,
        "Вносимая клиентом сумма меньше суммы чека",
        "Открыт чек возврата – операция невозможна",
        "Смена превысила 24 часа",
        "Открыт чек продажи – операция невозможна",
        "Переполнение ФП",
        null,
        "Неверный пароль",
        "Буфер контрольной ленты не переполнен",
        "Идет обработка контрольной ленты",
        "Обнуленная касса (повторное гашение невозможно)",
        null,
        "Неверный номер таблицы",
        "Неверный номер ряда",
        "Неверный номер поля",
        "Неверная дата",
        "Неверное время",
        "Сумма чека по секции меньше суммы сторно",
        "Подсчет суммы сдачи невозможен",
        "В ККМ нет денег для выплаты",
        null,
        "Чек закрыт – операция невозможна",
        "Чек открыт – операция невозможна",
        "Смена открыта, операция невозможна",
        "ККМ заблокирована, ждет ввода пароля доступа к ФП (устар.)",
        "Заводской номер уже задан",
        "Исчерпан лимит перерегистраций",
        "Ошибка Ф.П. (устар.)",
        null,
        "Неверная смена",
        "Неверный тип отчета",
        "Недопустимый пароль",
        "Недопустимый заводской номер ККМ",
        "Недопустимый РНМ",
        "Недопустимый ИНН",
        "ККМ не фискализирована",
        "Не задан заводской номер",
        "Нет отчетов",
        "Режим не активизирован",
        "Нет указанного чека в КЛ",
        "Нет больше записей КЛ",
        "Некорректный код или номер кода защиты ККМ",
        "Отсутствуют данные в буфере ККТ",
        "Требуется выполнение общего гашения",
        "Команда не разрешена введенными кодами защиты ККМ",
        "Невозможна отмена скидки/надбавки",
        "Невозможно закрыть чек данным типом оплаты (в чеке присутствуют операции без контроля наличных)",
        "Неверный номер маршрута",
        "Неверный номер начальной зоны",
        "Неверный номер конечной зоны",
        "Неверный тип тарифа",
        "Неверный тариф",
        null,
        "Ошибка обмена с фискальным модулем",
        null,
        null,
        null,
        "Необходимо провести профилактические работы",
        "Неверные номера смен в ККТ и ФН",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "Нет устройства, обрабатывающего данную команду",
        "Нет связи с внешним устройством",
        "Ошибочное состояние ТРК",
        "Больше одной регистрации в чеке",
        "Ошибочный номер ТРК",
        "Неверный делитель",
        null,
        "В ККМ произведено 20 активизаций (устар.)",
        "Активизация данной ЭКЛЗ/ФН в составе данной ККМ невозможна",
        "Перегрев головки принтера",
        "Ошибка обмена с ЭКЛЗ/ФН на уровне интерфейса I2C",
        "Ошибка формата передачи ЭКЛЗ/ФН",
        "Неверное состояние ЭКЛЗ/ФН",
        "Неисправимая ошибка ЭКЛЗ/ФН",
        "Авария крипто-процессора ЭКЛЗ/ФН",
        "Исчерпан временной ресурс ЭКЛЗ/ФН",
        "ЭКЛЗ/ФН переполнена",
        "В ЭКЛЗ/ФН переданы неверная дата или время",
        "В ЭКЛЗ/ФН нет запрошенных данных",
        "Переполнение ЭКЛЗ/ФН (итог чека)",
        "Буфер переполнен",
        "Невозможно напечатать вторую фискальную копию",
        "Требуется гашение ЭЖ (устар.)",
        "Сумма налога больше суммы регистраций по чеку и/или итога или больше суммы регистрации",
        "Начисление налога на последнюю операцию невозможно",
        "Неверный номер ФН",
        null,
        null,
        "Сумма сторно налога больше суммы зарегистрированного налога данного типа",
        "Ошибка SD (устар.)",
        "Операция невозможна, недостаточно питания",
        "Некорректное значение параметров команды ФН",
        "Превышение размеров TLV данных ФН",
        "Нет транспортного соединения ФН",
        "Исчерпан ресурс КС ФН",
        "Исчерпан ресурс хранения ФН",
        "Сообщение от ОФД не может быть принято ФН",
        "В ФН есть неотправленные ФД",
        "Запросить расширенный код ошибки в регистре 55",
        "Исчерпан ресурс Ожидания передачи сообщения в ФН",
        "Продолжительность смены ФН более 24 часов",
        "Неверная разница во времени между двумя операциями ФН",
        "Неверная команда",
        "Количество позиций, подлежащих учету в документе, превысило разрешенный лимит",
        "Отсутствуют данные в команде",
        "Продажа подакцизного товара",
        "Превышение максимального размера чека / Некорректная версия ФФД / Внутренняя ошибка ККТ / Параметр доступен только для чтения"
    };

    /**
     * Built once when the class loads, through an anonymous HashMap subclass whose instance
     * initializer fills it. Keys are base codes. Each value is indexed by the extended code, the
     * same way the base array is indexed by the code, with null for gaps.
     */
    private static Map<Integer, String[]> extendedMessages = new HashMap<Integer, String[] >(){
        {
            // For code 246, extended code 0 gives the first text and 3 gives the fourth. Extended
            // code 2 hits the null slot and 5 is past the length of 5, so both fall through to the
            // undocumented extended message. This entry is only consulted if the base array also
            // holds text for 246.
            put(246, new String[] {
                "Превышение максимального размера чека",
                "Некорректная версия ФФД",
                null,
                "Внутренняя ошибка ККТ",
                "Параметр доступен только для чтения"
            });
        }
    };

    /**
     * Integer.MIN_VALUE is the sentinel for "no extended code supplied", so the one-argument and
     * string constructors leave it set. Passing MIN_VALUE to the two-argument constructor is
     * therefore indistinguishable from omitting it.
     */
    private int extendedCode = Integer.MIN_VALUE;

    /**
     * Leaves extendedCode at its sentinel, so a code that has refinements is reported with the
     * base text and a note that the refining code is missing.
     */
    public PrinterAtolErrorException(int code)
    {
        super(code);
    }

    /**
     * Used when a refining code accompanies the main one. The refinement only changes the text for
     * base codes that have an entry in the extended map; for any other code it is ignored.
     */
    public PrinterAtolErrorException(int code, int extended)
    {
        super(code);
        extendedCode = extended;
    }

    /**
     * Carries ready-made text instead of a code, and extendedCode keeps its sentinel.
     */
    public PrinterAtolErrorException(String message)
    {
        super(message);
    }

    /**
     * Builds the text for a code in four cases. Code 0 has no map entry, giving "#0: " plus its
     * base text. Code 246 without an extended code gives its base text prefixed by the
     * missing-refinement note. Code 246 with extended 1 gives "#246-1: " plus the second extended
     * text.
     */
    @Override
    protected String getMessageString(int code) {
        // The bounds test guards the array index, so negative codes and codes past the table go
        // straight to the final else, like null slots, and never touch the map.
        if (code < messages.length && code >= 0 && messages[code] != null)
        {
            // This local shadows the static map of the same name, which is reached through this.
            // getOrDefault with a null default behaves like get here, yielding null for codes
            // without refinements.
            String[] extendedMessages = this.extendedMessages.getOrDefault(code, null);
            // The order of checks matters: the sentinel test must come before the range test on
            // extendedCode. MIN_VALUE is negative, so testing range first would report a missing
            // refinement as an undocumented extended error.
            if (extendedMessages == null)
                return "#" + code +
                    ": " + messages[code];
            else if (extendedCode == Integer.MIN_VALUE)
                return "#" + code +
                    ": [Нет уточняющего расширенного кода] " + messages[code];
            else if (extendedCode < extendedMessages.length && extendedCode >= 0 && extendedMessages[extendedCode] != null)
                return "#" + code + "-" + extendedCode +
                    ": " + extendedMessages[extendedCode];
            else
                return "#" + code + "-" + extendedCode +
                    ": Недокументированная протоколом (расширенная) ошибка";
        }
        else
            return "#" + code +
                ": Недокументированная протоколом ошибка";
    }

}
