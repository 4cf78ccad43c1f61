/*
 * Holds one status snapshot of a fiscal printer and turns its packed mode and submode codes into
 * Russian text. Every field is a nullable wrapper that stays null until the caller assigns it. The
 * class does no parsing or I/O; callers fill the fields first and then ask for text. Each text
 * method unboxes its code, so it fails with a NullPointerException if that field is still null.
 */
package ru.seltevo.frk.driver.zshtrih;

import java.lang.reflect.Field;

public class PrinterStatus {

	/**
	 * The mode field packs two values in one byte: the low nibble is the mode and the high nibble
	 * is its submode.
	 */
	public Integer operatorNum = null;
	public Integer mode = null;
	public Integer submode = null;
	public Integer operationCount = null; // количество операций
	public Float voltageBackupBattery = null; // напряжение батареи
	public Float voltagePowerSource = null; // напряжение источника питания
	public Integer errorFP = null; // ошибка ФП
	public Integer errorEKLZ = null; // ошибка ЭКЛЗ

	/**
	 * These flags are left null unless the caller sets them, so null means not reported, which
	 * differs from false.
	 */
	public Boolean rulonOpJournal = null;
	public Boolean rulonVoucherTape = null;
	public Boolean haveEKLZ = null;
	public Boolean paperOpJournal = null;
	public Boolean paperVoucherTape = null;
	public Boolean leverPrintheadControlTape = null;
	public Boolean leverPrintheadVoucherTape = null;
	public Boolean coverCorpsFR = null;
	public Boolean moneyBox = null;
	public Boolean filledEKLZ = null;


	@Override
	public String toString() {
		// Starts from Object.toString, the class name and hash code, and then appends each field
		// as ", name=value".
		StringBuffer s = new StringBuffer(super.toString());
		try {
			// getDeclaredFields returns only fields declared in this class, in no guaranteed
			// order, so the text order can vary between runtimes.
			Field[] f = this.getClass().getDeclaredFields();
			for(int i=0; i<f.length; i++) {
				s.append(", " + f[i].getName() + "=" + String.valueOf(f[i].get(this)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s.toString();
	}

	public String submodeString() {
		String r;
		// Switching on the Integer unboxes it, so a null submode throws before any case is
		// matched; codes outside 0..5 give "Неизвестный".
		switch(submode) {
			case 0:
				r = "Бумага есть (ФР не в фазе печати операции)";
				break;
			case 1:
				r = "Пассивное отсутствие бумаги (ФР не в фазе печати операции)";
				break;
			case 2:
				r = "Активное отсутствие бумаги (ФР в фазе печати операции)";
				break;
			case 3:
				r = "После активного отсутствия бумаги (ФР ждет команду продолжения печати)";
				break;
			case 4:
				r = "Фаза печати операции полных фискальных отчетов";
				break;
			case 5:
				r = "Фаза печати операции";
				break;
			default:
				r = "Неизвестный";
		}
		return r;
	}

	public String modeNumString() {
		// младшая тетрада - режим, старшая - подрежим
		byte mode_byte = mode.byteValue();
		// For a mode of 0x18 (24), lo is 8 and hi is 1.
		byte lo = (byte)(mode_byte & 0x0F);
		byte hi = (byte)((mode_byte & ~0x0F) >> 4);
		// Only modes 8, 13 and 14 carry a meaningful submode, so only they get a ".hi" suffix. For
		// example, 0x18 gives "8.1", but 0x32 gives just "2" because mode 2 ignores its high
		// nibble.
		return String.valueOf(lo) + ((lo == 8 || lo == 13 || lo == 14) ? "." + String.valueOf(hi) : "");
	}

	public String modeString() {
		String r;
		// младшая тетрада - режим, старшая - подрежим
		byte mode_byte = mode.byteValue();
		byte lo = (byte)(mode_byte & 0x0F);
		byte hi = (byte)((mode_byte & ~0x0F) >> 4);
		// Masking with 0x0F keeps lo within 0..15, and each of those values has its own case.
		switch(lo) {
			case 0:
				r = "Принтер в рабочем режиме.";
				break;
			case 1:
				r = "Выдача данных.";
				break;
			case 2:
				r = "Открытая смена, 24 часа не кончились.";
				break;
			case 3:
				r = "Открытая смена, 24 часа кончились.";
				break;
			case 4:
				r = "Закрытая смена.";
				break;
			case 5:
				r = "Блокировка по неправильному паролю налогового инспектора.";
				break;
			case 6:
				r = "Ожидание подтверждения ввода даты.";
				break;
			case 7:
				r = "Разрешение изменения положения десятичной точки.";
				break;
			case 8:
				// For an open document, hi selects the receipt type. Unlisted values still produce
				// the "Открытый документ" prefix, followed by an unknown-type label.
				switch(hi) {
					case 0:
						r = "Открытый документ: Продажа/приход.";
						break;
					case 1:
						r = "Открытый документ: Покупка/расход.";
						break;
					case 2:
						r = "Открытый документ: Возврат продажи/прихода.";
						break;
					case 3:
						r = "Открытый документ: Возврат покупки/расхода.";
						break;
					case 4:
						r = "Открытый документ: Нефискальный";
						break;
					default:
						r = "Открытый документ: Неизвестный.";
						break;
				}
				break;
			case 9:
				r = "Режим разрешения технологического обнуления. В этот режим ККМ переходит по включению питания, если некорректна информация в энергонезависимом ОЗУ ККМ.";
				break;
			case 10:
				r = "Тестовый прогон.";
				break;
			case 11:
				r = "Печать полного фис. отчета.";
				break;
			case 12:
				r = "Печать отчёта ЭКЛЗ.";
				break;
			case 13:
				switch(hi) {
					case 0:
						r = "Работа с фискальным подкладным документом: Продажа (открыт).";
						break;
					case 1:
						r = "Работа с фискальным подкладным документом: Покупка (открыт).";
						break;
					case 2:
						r = "Работа с фискальным подкладным документом: Возврат продажи (открыт).";
						break;
					case 3:
						r = "Работа с фискальным подкладным документом: Возврат покупки (открыт).";
						break;
					default:
						r = "Работа с фискальным подкладным документом: Неизвестный.";
						break;
				}
				break;
			case 14:
				// For slip printing, hi gives the print phase, from 0 (waiting for the slip to
				// load) to 6 (waiting for it to be removed).
				switch(hi) {
					case 0:
						r = "Печать подкладного документа: Ожидание загрузки.";
						break;
					case 1:
						r = "Печать подкладного документа: Загрузка и позиционирование.";
						break;
					case 2:
						r = "Печать подкладного документа: Позиционирование.";
						break;
					case 3:
						r = "Печать подкладного документа: Печать.";
						break;
					case 4:
						r = "Печать подкладного документа: Печать закончена.";
						break;
					case 5:
						r = "Печать подкладного документа: Выброс документа.";
						break;
					case 6:
						r = "Печать подкладного документа: Ожидание извлечения.";
						break;
					default:
						r = "Печать подкладного документа: Неизвестный.";
						break;
				}
				break;
			case 15:
				r = "Фискальный подкладной документ сформирован.";
				break;
			default:
				r = "Неизвестный";
				break;
		}
		return r;
	}
}
