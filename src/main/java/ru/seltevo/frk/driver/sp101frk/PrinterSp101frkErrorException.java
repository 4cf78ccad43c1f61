/*
 * Maps an SP101FRK device error number to a readable message. A static table indexed by the number
 * supplies a Russian description and a category. getMessageString formats them as "#<number>:
 * <description> (<category>)", or falls back to a generic undocumented-error text when the number
 * has no filled row.
 */
package ru.seltevo.frk.driver.sp101frk;

import ru.seltevo.frk.server.PrinterErrorException;

public class PrinterSp101frkErrorException extends PrinterErrorException {

	/**
	 * Row index equals the error number and each row is {description, category}. Rows built as new
	 * String[2] hold two nulls, so numbers 16 to 31, for example, have no text and take the
	 * fallback branch. The table has 76 rows, so 76 and above fall back too.
	 */
	private static String[][] err = {
		{"Команда выполнена без ошибок", "ok"},
		{"Функция невыполнима при данном статусе ККМ", "I/O"},
		{"В команде указан неверный номер функции", "I/O"},
		{"В команде указано неверное, больше чем максимально возможное или несоответствующее типу данных значение", "I/O"},
		{"Переполнение буфера коммуникационного порта", "protocol"},
		{"Таймаут при передаче байта информации", "protocol"},
		{"В команде указан неверный пароль", "protocol"},
		{"Ошибка контрольной суммы в команде", "protocol"},
		{"Конец бумаги", "printer"},
		{"Принтер не готов", "printer"},
		{"Текущая смена больше 24 часов", "time"},
		{"Разница во времени, ККМ и указанной в команде установки времени, больше 8 минут","time"},
		{"Время последнего документа больше нового времени более чем на один час (с учетом летнего/зимнего перехода)","time"},
		{"Не был задан заголовок документа, что делает невозможным формирование фискального документа.","time"},
		{"Отрицательный результат","time"},
		{"Дисплей покупателя не готов", "time"},
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		{"Фатальная ошибка ККМ", "fatal"},
		{"Нет свободного места в фискальной памяти ККМ", "fatal"},
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		new String[2],
		{"Некорректный формат или параметр команды", "эклз"},
		{"Некорректное состояние ЭКЛЗ", "эклз"},
		{"Авария ЭКЛЗ", "эклз"},
		{"Авария КС (Криптографического сопроцессора) в составе ЭКЛЗ", "эклз"},
		{"Исчерпан временной ресурс использования ЭКЛЗ", "эклз"},
		{"ЭКЛЗ переполнена", "эклз"},
		{"Неверные дата или время", "эклз"},
		{"Нет запрошенных данных", "эклз"},
		{"Переполнение (отрицательный итог документа, слишком много отделов для клиента)", "эклз"},
		{"Нет ответа от ЭКЛЗ", "эклз"},
		{"Ошибка при обмене данными с ЭКЛЗ", "эклз"}
	};

	/**
	 * Only forwards the number to the parent exception; the text for it is produced by
	 * getMessageString below.
	 */
	public PrinterSp101frkErrorException(int errornum) {
		super(errornum);
	}

	@Override
	protected String getMessageString(int errornum) {
		String s;
		// Bounds are tested before indexing, so a negative or too-large number cannot throw, and
		// both cells are tested because placeholder rows are null. Example: 8 gives "#8: Конец
		// бумаги (printer)", while 20 gives "#20: Недокументированная протоколом ошибка".
		if (errornum < err.length && errornum >= 0 && err[errornum][0] != null && err[errornum][1] != null)
			s = new StringBuilder("#").append(errornum).append(": ").append(err[errornum][0]).append(" (").append(err[errornum][1]).append(")").toString();
		else
			s = new StringBuilder("#").append(errornum).append(": Недокументированная протоколом ошибка").toString();
		return s;
	}

}
