/*
 * A plain holder for one status reading: public nullable fields record the operator number, mode
 * codes, an operation count, two voltages, two error codes and a set of flags. The remaining
 * methods only read these fields and turn them into text: a reflective field dump, and
 * Russian-language descriptions of the submode and of the packed mode byte. modeNumString and
 * modeString split mode the same way, and both need mode to be set first.
 */
package ru.seltevo.frk.driver.shtrih;

import java.lang.reflect.Field;

public class PrinterStatus {
	/**
	 * Every field is a boxed type that starts as null, so "not set" stays distinct from zero or
	 * false; toString prints an unset field as null.
	 */
	public Integer operatorNum					= null;
	public Integer mode							= null;
	public Integer submode						= null;
	public Integer operationCount				= null;
	public Float voltageBackupBattery			= null;
	public Float voltagePowerSource				= null;
	public Integer errorFP						= null;
	public Integer errorEKLZ					= null;
	public Boolean rulonOpJournal				= null;
	public Boolean rulonVoucherTape				= null;
	public Boolean haveEKLZ						= null;
	public Boolean paperOpJournal				= null;
	public Boolean paperVoucherTape				= null;
	public Boolean leverPrintheadControlTape	= null;
	public Boolean leverPrintheadVoucherTape	= null;
	public Boolean coverCorpsFR					= null;
	public Boolean moneyBox						= null;
	public Boolean filledEKLZ					= null;
	
	@Override
	public String toString() {
		// The text starts with Object's class-name-and-hash form, and then one ", name=value" pair
		// is appended for each field declared in this class (inherited fields are not included).
		StringBuffer buffer = new StringBuffer(super.toString());
		try {
			Field[] declaredFields = this.getClass().getDeclaredFields();
			for (int i = 0; i < declaredFields.length; i++) {
				buffer.append((new StringBuilder(", ")).append(declaredFields[i].getName()).append("=").append(String.valueOf(declaredFields[i].get(this))).toString());
			}
			
		} catch (Exception e) {e.printStackTrace();}
		
		return buffer.toString();
	}
	
	public String submodeString() {
		// The switch unboxes submode, so it must be set before this is called; any code other than
		// 0 to 5 gives the unknown text.
		switch (submode) {
			case 0:
				return "Бумага есть (ФР не в фазе печати операции)";
			case 1:
				return "Пассивное отсутствие бумаги (ФР не в фазе печати операции)";
			case 2:
				return "Активное отсутствие бумаги (ФР в фазе печати операции)";
			case 3:
				return "После активного отсутствия бумаги (ФР ждет команду продолжения печати)";
			case 4:
				return "Фаза печати операции полных фискальных отчетов";
			case 5:
				return "Фаза печати операции";
			default:
				return "Неизвестный";
		}
	}
	
	public String modeNumString() {
		// low nibble is the mode, high nibble is its sub-state
		byte mode1 = (byte) (mode & 0x0F);
		// The shift is done on the sign-extended byte, so for example mode 0x18 gives mode1 8 and
		// mode2 1, which is "8.1". A high nibble of 8 or more comes out negative, such as 0xE8
		// giving -2.
		byte mode2 = (byte) ((mode.byteValue() & ~0x0F) >> 4);
			
		return String.valueOf(mode1) +
				(mode1 == 8 || mode1 == 13 || mode1 == 14 ? "." + String.valueOf(mode2) : "");
	}
	
	public String modeString() {
		// low nibble is the mode, high nibble is its sub-state
		byte mode1 = (byte) (mode & 0x0F);
		byte mode2 = (byte) ((mode.byteValue() & ~0x0F) >> 4);
		
		switch(mode1) {
			case 0:
				return "Принтер в рабочем режиме.";
			case 1:
				return "Выдача данных.";
			case 2:
				return "Открытая смена, 24 часа не кончились.";
			case 3:
				return "Открытая смена, 24 часа кончились.";
			case 4:
				return "Закрытая смена.";
			case 5:
				return "Блокировка по неправильному паролю налогового инспектора.";
			case 6:
				return "Ожидание подтверждения ввода даты.";
			case 7:
				return "Разрешение изменения положения десятичной точки.";
			case 8:
				// The sub-state here tells which kind of document is open; a negative mode2 from a
				// high nibble of 8 or more lands in the default.
				switch(mode2) {
					case 0:
						return "Открытый документ: Продажа/приход.";
					case 1:
						return "Открытый документ: Покупка/расход.";
					case 2:
						return "Открытый документ: Возврат продажи/прихода.";
					case 3:
						return "Открытый документ: Возврат покупки/расхода.";
					case 4:
						return "Открытый документ: Нефискальный";
					default:
						return "Открытый документ: Неизвестный.";
				}
			case 9:
				return "Режим разрешения технологического обнуления. В этот режим ККМ переходит по включению питания, " +
						"если некорректна информация в энергонезависимом ОЗУ ККМ.";
			case 10:
				return "Тестовый прогон.";
			case 11:
				return "Печать полного фис. отчета.";
			case 12:
				return "Печать отчёта ЭКЛЗ.";
			case 13:
				// These four sub-states match the first four of mode 8, but there is no non-fiscal
				// case here.
				switch(mode2) {
					case 0:
						return "Работа с фискальным подкладным документом: Продажа (открыт).";
					case 1:
						return "Работа с фискальным подкладным документом: Покупка (открыт).";
					case 2:
						return "Работа с фискальным подкладным документом: Возврат продажи (открыт).";
					case 3:
						return "Работа с фискальным подкладным документом: Возврат покупки (открыт).";
					default:
						return "Работа с фискальным подкладным документом: Неизвестный.";
				}
			case 14:
				// Sub-states 0 to 6 follow a slip document through loading, printing and ejection.
				switch(mode2) {
					case 0:
						return "Печать подкладного документа: Ожидание загрузки.";
					case 1:
						return "Печать подкладного документа: Загрузка и позиционирование.";
					case 2:
						return "Печать подкладного документа: Позиционирование.";
					case 3:
						return "Печать подкладного документа: Печать.";
					case 4:
						return "Печать подкладного документа: Печать закончена.";
					case 5:
						return "Печать подкладного документа: Выброс документа.";
					case 6:
						return "Печать подкладного документа: Ожидание извлечения.";
					default:
						return "Печать подкладного документа: Неизвестный.";
				}
			case 15:
				return "Фискальный подкладной документ сформирован.";
			default:
				return "Неизвестный";
		}
	}
}
