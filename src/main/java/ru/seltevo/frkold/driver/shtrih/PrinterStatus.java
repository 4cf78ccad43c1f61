/*
 * Holds one status snapshot of a fiscal printer as nullable fields, each left null until some
 * caller sets it. The helpers turn the stored numeric codes into Russian text. submodeString maps
 * submode, while modeNumString and modeString split mode into a low nibble (main mode) and a high
 * nibble (sub-state, read only for main modes 8, 13 and 14). toString lists every declared field
 * through reflection.
 */
package ru.seltevo.frkold.driver.shtrih;

import java.lang.reflect.Field;

public class PrinterStatus
{
	/**
	 * Код оператора
	 */
	public Integer operatorNum = null;
	/**
	 * Режим работы ФП 	
	 */
	public Integer mode = null;
	/**
	 * Подрежим работы ФП (для определения режима смотреть mode)
	 */
	public Integer submode = null;
	/**
	 * Количество чеков за смену
	 */
	public Integer operationCount = null;
	/**
	 * Напряжение на резервной батареи в вольтах
	 */
	public Float voltageBackupBattery = null;
	/**
	 * Напряжение источника питания в вольтах
	 */
	public Float voltagePowerSource = null;
	/**
	 * Код ошибки ФП
	 */
	public Integer errorFP = null;
	/**
	 * Код ошибки ЭКЛЗ
	 */
	public Integer errorEKLZ = null;
	/**
	 * Рулон операционного журнала
	 */
	public Boolean rulonOpJournal = null;
	/**
	 * Рулон чековой ленты
	 */
	public Boolean rulonVoucherTape = null;
	/**
	 * ЭКЛЗ
	 */
	public Boolean haveEKLZ = null;
	/**
	 * Информация об отсутствии  операционного журнала
	 */
	public Boolean paperOpJournal = null;
	/**
	 * Информация об отсутствии  чековой ленты
	 */
	public Boolean paperVoucherTape = null;
	/**
	 * Состояние контактной площадки датчика операционного журнала
	 */
	public Boolean leverPrintheadControlTape = null;
	/**
	 * Состояние контактной площадки датчика чековой ленты
	 */
	public Boolean leverPrintheadVoucherTape = null;
	/**
	 * Открытие корпуса 	
	 */
	public Boolean coverCorpsFR = null;
	/**
	 * Денежный ящик 	
	 */
	public Boolean moneyBox = null;
	/**
	 * ЭКЛЗ заполнена
	 */
	public Boolean filledEKLZ = null;
	
	
	@Override public String toString()
	{		
		// Starts from Object's class-name-and-hash text, so each field follows as a ", name=value"
		// pair.
		StringBuffer sb = new StringBuffer(super.toString());
		
		try
		{
			// getDeclaredFields returns only fields declared in this class, not inherited ones.
			// All of them are public, so get works without setAccessible. The reflection API does
			// not fix their order.
			Field fs[] = getClass().getDeclaredFields();
			// String.valueOf turns a field that is still null into the text "null" rather than
			// throwing.
			for(int i = 0; i < fs.length; i++)
				sb.append(new StringBuilder(", ").append(fs[i].getName()).append("=").append(String.valueOf(fs[i].get(this))).toString());
		} catch (Exception e)
		{
			// On a reflection failure the trace is printed and the text built up to that point is
			// still returned.
			e.printStackTrace();
		}	
		
		return sb.toString();
	}
	
	public String submodeString()
	{
		// Unboxing a null submode throws NullPointerException, and any code outside 0 to 5 gives
		// "Неизвестный".
		switch (submode) {
			case 0 : return "Бумага есть (ФР не в фазе печати операции)";
			case 1 : return "Пассивное отсутствие бумаги (ФР не в фазе печати операции)";
			case 2 : return "Активное отсутствие бумаги (ФР в фазе печати операции)";
			case 3 : return "После активного отсутствия бумаги (ФР ждет команду продолжения печати)";
			case 4 : return "Фаза печати операции полных фискальных отчетов";
			case 5 : return "Фаза печати операции";
			default : return "Неизвестный";
		}
	}
	
	public String modeNumString()
	{
		// The low nibble is the main mode, always in 0 to 15.
		final byte modeM = (byte) (mode.byteValue() & 0x0F);
		// The high nibble is the sub-state. For example mode 0x18 gives 24 & ~0x0F = 16, shifted
		// right by 4 gives 1, with modeM 8. A null mode throws NullPointerException on byteValue.
		final byte modeS = (byte) ((mode.byteValue() & ~0x0F) >> 4);
		// The ".sub-state" suffix is added only for main modes 8, 13 and 14, the ones whose text
		// in modeString depends on modeS. So 0x18 yields "8.1", while 0x04 yields just "4".
		return new StringBuilder(String.valueOf(modeM)).append((modeM == 8 || modeM == 13 || modeM == 14) ? new StringBuilder(".").append(String.valueOf(modeS)).toString() : "").toString(); 
	}
	
	public String modeString()
	{
		final byte modeM = (byte) (mode.byteValue() & 0x0F);
		final byte modeS = (byte) ((mode.byteValue() & ~0x0F) >> 4);
		
		// Traced with mode 0x18, this reaches case 8 and then modeS 1, giving "Открытый документ:
		// Покупка.".
		switch (modeM) {
			case 0 : return "Принтер в рабочем режиме.";
			case 1 : return "Выдача данных.";
			case 2 : return "Открытая смена, 24 часа не кончились.";
			case 3 : return "Открытая смена, 24 часа кончились.";
			case 4 : return "Закрытая смена.";
			case 5 : return "Блокировка по неправильному паролю налогового инспектора.";
			case 6 : return "Ожидание подтверждения ввода даты.";
			case 7 : return "Разрешение изменения положения десятичной точки.";
						
			case 8 : switch (modeS) {
				case 0 : return "Открытый документ: Продажа.";
				case 1 : return "Открытый документ: Покупка.";
				case 2 : return "Открытый документ: Возврат продажи.";
				case 3 : return "Открытый документ: Возврат покупки.";
				default : return "Открытый документ: Неизвестный.";
			}	
			
			case 9 : return "Режим разрешения технологического обнуления. В этот режим ККМ переходит по включению питания, если некорректна информация в энергонезависимом ОЗУ ККМ.";
			case 10 : return "Тестовый прогон.";
			case 11 : return "Печать полного фис. отчета.";
			case 12 : return "Печать отчёта ЭКЛЗ.";
					
			case 13 : switch (modeS) {
						case 0 : return "Работа с фискальным подкладным документом: Продажа (открыт).";
						case 1 : return "Работа с фискальным подкладным документом: Покупка (открыт).";
						case 2 : return "Работа с фискальным подкладным документом: Возврат продажи (открыт).";
						case 3 : return "Работа с фискальным подкладным документом: Возврат покупки (открыт).";
						default : return "Работа с фискальным подкладным документом: Неизвестный.";
			}			

			case 14 : switch (modeS) {
						case 0 : return "Печать подкладного документа: Ожидание загрузки.";
						case 1 : return "Печать подкладного документа: Загрузка и позиционирование.";
						case 2 : return "Печать подкладного документа: Позиционирование.";
						case 3 : return "Печать подкладного документа: Печать.";
						case 4 : return "Печать подкладного документа: Печать закончена.";
						case 5 : return "Печать подкладного документа: Выброс документа.";
						case 6 : return "Печать подкладного документа: Ожидание извлечения.";
						default : return "Печать подкладного документа: Неизвестный.";
			}	
			
			case 15 : return "Фискальный подкладной документ сформирован.";
					
			default : return "Неизвестный";		
		}				
	}
}
