package ru.seltevo.frk.driver.shtrih2;

import java.lang.reflect.Field;

/**
 * Holds one printer status reply. Every field starts as null, so null means the value was not
 * reported.
 */
public class PrinterStatus
{
	public Integer operatorNum = null;

	public Integer mode = null;
		//младшие четыре бита - режим 0..15,
		//четыре старших бита зависят от основного режима:
		//0 		Принтер в рабочем режиме.
		//1 		Выдача данных.
		//2 		Открытая смена, 24 часа не кончились.
		//3 		Открытая смена, 24 часа кончились.
		//4 		Закрытая смена.
		//5 		Блокировка по неправильному паролю налогового инспектора.
		//6 		Ожидание подтверждения даты.
		//7 		Разрешение изменения положения десятичной точки.
		//8 		Открытый документ • 0 • Продажа/приход. • 1 • Покупка/расход. • 2 • Возврат продажи/прихода. • 3 • Возврат покупки/расхода. • 4 • Нефискальный.
		//9 		Режим разрешения технологического обнуления. В этот режим ККМ переходит по включению питания, если некорректна информация в энергонезависимом ОЗУ ККМ.
		//10		Тестовый прогон.
		//11		Печать полного фискального отчета.
		//12		Зарезервировано.
		//13		Работа с фискальным подкладным документом.
		//14		Печать подкладного документа.
		//15		Фискальный подкладной документ сформирован.

	public Integer submode = null;
		//0 (00h) Бумага есть (ФР не в фазе печати операции).
		//1 (01h) Пассивное отсутствие бумаги (ФР не в фазе печати операции).
		//2 (02h) Активное отсутствие бумаги (ФР в фазе печати операции).
		//3 (03h) После активного отсутствия бумаги (ФР ждет команду продолжения печати).
		//4 (04h) Фаза печати операции полных фискальных отчетов.
		//5 (05h) Фаза печати операции.

	public Integer operationCount = null;
		//Порядковый номер последней операции.

	public Float voltageBackupBattery = null;
		//Напряжение резервной батареи, В
	public Float voltagePowerSource = null;
		//Напряжение на блоке питания, В

	public Integer errorFP = null;
		//Код ошибки ФП
	public Integer errorEKLZ = null;
		//Код ошибки ЭКЛЗ
	public Boolean rulonOpJournal = null;
		//Рулон операционного журнала
	public Boolean rulonVoucherTape = null;
		//Рулон чековой ленты
	public Boolean haveEKLZ = null;
		//Состояние электронного журнала (есть/нет)
	public Boolean paperOpJournal = null;
		//Бумага операционного журнала
	public Boolean paperVoucherTape = null;
		//Бумага чековой ленты
	public Boolean leverPrintheadControlTape = null;
		//Рычаг термоголовки контрольной ленты
	public Boolean leverPrintheadVoucherTape = null;
		//Рычаг термоголовки чековой ленты
	public Boolean coverCorpsFR = null;
		//Крышка корпуса ФР
	public Boolean moneyBox= null;
		//Денежный ящик
	public Boolean filledEKLZ = null;
		//Электронный журнал заполнен.
	
	@Override
	public String toString()
	{
		// Starts with Object.toString (class name and hash), then appends each declared field,
		// nulls included.
		StringBuffer buf = new StringBuffer(super.toString());
		
		// On any reflection failure, the stack trace is printed and the string built so far is
		// returned.
		try
		{
			// getDeclaredFields skips inherited fields. The fields here are public, so get() works
			// without setAccessible.
			Field[] fields = getClass().getDeclaredFields();
			for(int i = 0; i < fields.length; i++)
				buf.append(", " + fields[i].getName() + "=" + String.valueOf(fields[i].get(this)));
		}
		catch(Exception e) { e.printStackTrace(); }

		return buf.toString();
	}
	
	public String submodeString()
	{
		// Unboxing a null submode throws NullPointerException. Values outside 0..5 give
		// "Неизвестный".
		switch(submode)
		{
			case 0: return("Бумага есть (ФР не в фазе печати операции)");
			case 1: return("Пассивное отсутствие бумаги (ФР не в фазе печати операции)");
			case 2: return("Активное отсутствие бумаги (ФР в фазе печати операции)");
			case 3: return("После активного отсутствия бумаги (ФР ждет команду продолжения печати)");
			case 4: return("Фаза печати операции полных фискальных отчетов");
			case 5: return("Фаза печати операции");
		}
		return("Неизвестный");
	}
	
	public String modeNumString()
	{
		// Unboxing a null mode throws NullPointerException here.
		byte major = (byte)(mode & 0x0F);
		// старшие биты берутся из знакового байта режима
		byte minor = (byte)((mode.byteValue() & ~0x0F) >> 4);
		String minorStr = null;
		// Only modes 8, 13 and 14 carry a sub-state. For example, mode 0x18 renders as "8.1" and
		// mode 0x04 as "4".
		switch(major)
		{
			case 8://Открытый документ
			case 13://Работа с фискальным подкладным документом
			case 14: minorStr = "." + String.valueOf(minor); break;
			default: minorStr = "";
		}
		return(String.valueOf(major) + minorStr);
	}
		
		public String modeString()
		{
			byte major = (byte)(mode & 0x0F);
			// The split matches modeNumString, so the minor value here is the same, negatives
			// included.
			byte minor = (byte)((mode.byteValue() & ~0x0F) >> 4);
			switch(major)
			{
				case 0: return("Принтер в рабочем режиме.");
				case 1: return("Выдача данных.");
				case 2: return("Открытая смена, 24 часа не кончились.");
				case 3: return("Открытая смена, 24 часа кончились.");
				case 4: return("Закрытая смена.");
				case 5: return("Блокировка по неправильному паролю налогового инспектора.");
				case 6: return("Ожидание подтверждения ввода даты.");
				case 7: return("Разрешение изменения положения десятичной точки.");
				// Mode 8 knows sub-states 0..4, mode 13 knows 0..3 and mode 14 knows 0..6. Any
				// other minor, negatives included, returns that mode's "Неизвестный" text.
				case 8: 
					switch(minor)
					{
						case 0: return("Открытый документ: Продажа/приход.");
						case 1: return("Открытый документ: Покупка/расход.");
						case 2: return("Открытый документ: Возврат продажи/прихода.");
						case 3: return("Открытый документ: Возврат покупки/расхода.");
						case 4: return("Открытый документ: Нефискальный");
					}
					return("Открытый документ: Неизвестный.");
				case 9: return("Режим разрешения технологического обнуления. В этот режим ККМ переходит по включению "
							 + "питания, если некорректна информация в энергонезависимом ОЗУ ККМ.");
				case 10: return("Тестовый прогон.");
				case 11: return("Печать полного фискального отчета.");
				case 12: return("Зарезервировано.");
				case 13:
					switch(minor)
					{
						case 0: return("Работа с фискальным подкладным документом: Продажа/приход (открыт).");
						case 1: return("Работа с фискальным подкладным документом: Покупка/расход (открыт).");
						case 2: return("Работа с фискальным подкладным документом: Возврат продажи/прихода (открыт).");
						case 3: return("Работа с фискальным подкладным документом: Возврат покупки/расхода (открыт).");
					}
					return("Работа с фискальным подкладным документом: Неизвестный.");
				case 14:
					switch(minor)
					{
						case 0: return("Печать подкладного документа: Ожидание загрузки.");
						case 1: return("Печать подкладного документа: Загрузка и позиционирование.");
						case 2: return("Печать подкладного документа: Позиционирование.");
						case 3: return("Печать подкладного документа: Печать.");
						case 4: return("Печать подкладного документа: Печать закончена.");
						case 5: return("Печать подкладного документа: Выброс документа.");
						case 6: return("Печать подкладного документа: Ожидание извлечения.");
					}
					return("Печать подкладного документа: Неизвестный.");
				case 15: return("Фискальный подкладной документ сформирован.");
			}
			return("Неизвестный");
	}
}
