package ru.seltevo.frk.driver.starrus;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.frk.utils.FrkUtils;

/**
 * <p>
 * Класс-контейнер описания состояния принтера/ФН/ККТ.
 * </p>
 */
public class DeviceStatus {

	/**
	 * All fields are filled only by load; until then they keep their zero or null defaults.
	 */
	int versionMajor;
	int versionMinor;

	int build;

	/** Дата релиза ПО */
	LocalDate softwareDate;
	/** дата окончания действия лицензии на использование ПО */
	LocalDate leasedTo;
	/**
	 * After load this is never null: unknown codes map to MODE_UNK.
	 */
	EMode mode;
	/** статус фискального накопителя */
	EFNStatus fnStatus;
	/** статус принтера последней команды */
	ECurrentPrinterStatus lastPrinterStatus;
	LocalDate fnExpirationDate;
	List<EFNFlags> fnFlags;
	List<ECurrentPrinterStatus> currentPrinterStatuses;
	LocalDateTime currentDateTime;
	/** режим лицензирования */
	int leaseMode;
	String fnSerialNumber;
	/** Номер последнего фискального документа в архиве ФН */
	long fnLastFiscalDocumentNumber;
	/** Остаток дней до окончания действия лицензии использования ПО */
	int leaseExpiredSoon;
	/** Дата и время последнего фискального документа в архиве ФН */
	LocalDateTime fnLastFiscalDocumentDate;

	/**
	 * Режимы работы принтера.
	 * <hr>
	 * <p>
	 * MODE_0(0, "Состояние устройства после старта")<br>
	 * MODE_2(2, "Смена открыта"),<br>
	 * MODE_3(3, "Смена открыта более 24 часов"),<br>
	 * MODE_4(4, "Смена закрыта"),<br>
	 * MODE_6(6, "Ожидает подтверждения даты"),<br>
	 * MODE_8(8, "Открыт документ прихода"),<br>
	 * MODE_24(24, "Открыт документ расхода"),<br>
	 * MODE_40(40, "Открыт документ возврата прихода"),<br>
	 * MODE_56(56, "Открыт документ возврата расхода"),<br>
	 * MODE_255(255, "Фатальная ошибка устройства"),<br>
	 * MODE_UNK(666, "Неизвестно");</p>
	 * <hr>
	 */
	public static enum EMode {
//@formatter:off
MODE_0( 0, "Состояние устройства после старта" ),
MODE_2( 2, "Смена открыта" ),
MODE_3( 3, "Смена открыта более 24 часов" ),
MODE_4( 4, "Смена закрыта" ),
MODE_6( 6, "Ожидает подтверждения даты" ),
MODE_8( 8, "Открыт документ прихода" ),
MODE_24( 24, "Открыт документ расхода" ),
MODE_40( 40, "Открыт документ возврата прихода" ),
MODE_56( 56, "Открыт документ возврата расхода" ),
MODE_255( 255, "Фатальная ошибка устройства" ),
MODE_UNK( 666, "Неизвестно" )
;
//@formatter:on
		private int code;
		private String description;

		EMode(int pCode, String pDescription) {
			code = pCode;
			description = pDescription;
		}

		@Override
		public String toString() {
			return "#" + code + ":" + description;
		}

		/**
		 * Linear search over the constants. Any unlisted code, such as 1 or 5, returns MODE_UNK
		 * instead of throwing; 666 also lands on MODE_UNK.
		 */
		public static EMode getMode(final int code) {
			for (EMode m : EMode.class.getEnumConstants()) {
				if (m.code == code) {
					return m;
				}
			}
			return MODE_UNK;
		}

	}

	/**
	 * Статусы принтера. Код — номер бита, второе значение — соответствующая степень двойки.
	 * <hr>
	 * <p>
	 * STATUS_0(0, 1, "Принтер в оффлайне"),<br>
	 * STATUS_1(1, 2, "Закончилась бумага"),<br>
	 * STATUS_2(2, 4, "Бумага скоро закончится"),<br>
	 * STATUS_3(3, 8, "Открыта крышка принтера"),<br>
	 * STATUS_4(4, 16, "Восстановимая ошибка принтера"),<br>
	 * STATUS_5(5, 32, "Невосстановимая ошибка принтера"),<br>
	 * STATUS_6(6, 64, "Принтер прислал неправильный ответ"),<br>
	 * STATUS_7(7, 128, "Неизвестно");<br>
	 * </p>
	 * <hr>
	 */
	public static enum ECurrentPrinterStatus {
//@formatter:off
STATUS_0(0, 1,"Принтер в оффлайне"),
STATUS_1(1,	2,"Закончилась бумага"),
STATUS_2(2,	4,"Бумага скоро закончится"),
STATUS_3(3,	8,"Открыта крышка принтера"),
STATUS_4(4,	16,"Восстановимая ошибка принтера"),
STATUS_5(5,	32,"Невосстановимая ошибка принтера"),
STATUS_6(6,	64,"Принтер прислал неправильный ответ"),
STATUS_7(7,	128,"Неизвестно"),
STATUS_UNK(666,	666,"Неизвестно");
//@formatter:on
		private int code;
		private String description;

		/**
		 * The bit value is accepted but not stored. Lookup and toString use only code, which is
		 * the bit number.
		 */
		ECurrentPrinterStatus(int code, int bit, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public String toString() {
			return description + "(" + code + ")";
		}

		/**
		 * Expects a bit index 0..7, not a mask value. getStatus(8) gives STATUS_UNK, not the
		 * status for 8.
		 */
		public static ECurrentPrinterStatus getStatus(final int code) {
			for (ECurrentPrinterStatus s : ECurrentPrinterStatus.class.getEnumConstants()) {
				if (s.code == code) {
					return s;
				}
			}
			return STATUS_UNK;
		}

	}

	/**
	 * <p>
	 * STATUS_0(0, "Настройка"),<br>
	 * STATUS_1(1, "Готовность к фискализации"),<br>
	 * STATUS_3(3, "Фискальный режим"),<br>
	 * STATUS_7(7, "Пост-фискальный режим, идёт передача фискальных
	 * документов в ОФД"),<br>
	 * STATUS_15(15, "Чтение данных из архива ФН"), STATUS_UNK(666,
	 * "Неизвестно");
	 * </p>
	 */
	public static enum EFNStatus {
//@formatter:off
STATUS_0( 0, "Настройка" ),
STATUS_1( 1, "Готовность к фискализации" ),
STATUS_3( 3, "Фискальный режим" ),
STATUS_7( 7, "Пост-фискальный режим, идёт передача фискальных документов в ОФД" ),
STATUS_15( 15, "Чтение данных из архива ФН" ),
STATUS_UNK( 666, "Неизвестно" )
;
//@formatter:on
		private int code;
		private String description;

		EFNStatus(int pCode, String pDescription) {
			code = pCode;
			description = pDescription;
		}

		@Override
		public String toString() {
			return "#" + code + ":" + description;
		}

		/**
		 * An unlisted code such as 2 returns STATUS_UNK.
		 */
		public static EFNStatus getStatus(final int code) {
			for (EFNStatus s : EFNStatus.class.getEnumConstants()) {
				if (s.code == code) {
					return s;
				}
			}
			return STATUS_UNK;
		}
	}

	/**
	 * <p>
	 * FLAG_0(0, 1, "Срочная замена КС (до окончания срока действия 3
	 * дня)"),<br>
	 * FLAG_1(1, 2, "Исчерпание ресурса КС (до окончания срока действия 30
	 * дней)"),<br>
	 * FLAG_2(2, 4, "Переполнение памяти ФН (Архив ФН заполнен на 90 %)"),<br>
	 * FLAG_3(3, 8, "Превышено время ожидания ответа ОФД"),<br>
	 * FLAG_4(4, 16, "Неизвестно"), <br>
	 * FLAG_5(5, 32, "Неизвестно"), <br>
	 * FLAG_6(6, 64, "Неизвестно"), <br>
	 * FLAG_7(7, 128, "Критическая ошибка ФН"),<br>
	 * FLAG_UNK(666, 666, "Неизвестно");
	 * </p>
	 */
	public static enum EFNFlags {
//@formatter:off
FLAG_0(0, 1,"Срочная замена КС (до окончания срока действия 3 дня)"),
FLAG_1(1, 2,"Исчерпание ресурса КС (до окончания срока действия 30 дней)"),
FLAG_2(2, 4,"Переполнение памяти ФН (Архив ФН заполнен на 90 %)"),
FLAG_3(3, 8,"Превышено время ожидания ответа ОФД"),
FLAG_4(4, 16,"Неизвестно"),
FLAG_5(5, 32,"Неизвестно"),
FLAG_6(6, 64,"Неизвестно"),
FLAG_7(7, 128,"Критическая ошибка ФН"),
FLAG_UNK(666, 666,"Неизвестно");
//@formatter:on

		private int code;
		private String description;

		/**
		 * As with printer statuses, the bit value is dropped; code is the bit number.
		 */
		EFNFlags(int code, int bit, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public String toString() {
			return description + "(" + code + ")";
		}

		/**
		 * Takes a bit index, so getFlag(4) is FLAG_4, and getFlag(16) is FLAG_UNK.
		 */
		public static EFNFlags getFlag(final int code) {
			for (EFNFlags s : EFNFlags.class.getEnumConstants()) {
				if (s.code == code) {
					return s;
				}
			}
			return FLAG_UNK;
		}
	}

	/** парсинг состояния устройства из JSON-ответа принтера
	 * @param oDeviceStatus исходный JSONObject */
	public void load(JSONObject oDeviceStatus) {

		// The org.json getters throw JSONException on a missing key or wrong type. load then stops
		// partway, leaving earlier fields updated and later ones as before. Version needs at least
		// two elements.
		versionMajor = oDeviceStatus.getJSONArray("Version").getInt(0);
		versionMinor = oDeviceStatus.getJSONArray("Version").getInt(1);

		build = oDeviceStatus.getInt("Build");

		softwareDate = StarrusPrinter.parseDate(oDeviceStatus.getJSONObject("SoftwareDate"));
		leasedTo = StarrusPrinter.parseDate(oDeviceStatus.getJSONObject("LeasedTo"));

		mode = EMode.getMode(oDeviceStatus.getInt("Mode"));
		fnStatus = EFNStatus.getStatus(oDeviceStatus.getInt("FNStatus"));
		lastPrinterStatus = ECurrentPrinterStatus.getStatus(oDeviceStatus.getInt("LastPrinterStatus"));
		fnExpirationDate = StarrusPrinter.parseDate(oDeviceStatus.getJSONObject("FNExpirationDate"));

		// fiskalnik flagsi
		int flags = oDeviceStatus.getInt("FNFlags");
		fnFlags = new ArrayList<EFNFlags>();
		// Only the low 8 bits are examined; higher bits are ignored. For example, FNFlags = 5 sets
		// bits 0 and 2 and gives [FLAG_0, FLAG_2], in ascending bit order.
		for (int b = 0; b < 8; ++b) {
			if (FrkUtils.testBit(flags, b)) {
				fnFlags.add(EFNFlags.getFlag(b));
			}
		}

		// printer statuses flagsi
		currentPrinterStatuses = new ArrayList<ECurrentPrinterStatus>();
		// Same decoding: 0 gives an empty list, 255 gives all eight statuses.
		flags = oDeviceStatus.getInt("CurrentPrinterStatus");
		for (int b = 0; b < 8; ++b) {
			if (FrkUtils.testBit(flags, b)) {
				currentPrinterStatuses.add(ECurrentPrinterStatus.getStatus(b));
			}
		}

		// Date and time arrive as separate objects and are combined into one value.
		currentDateTime = StarrusPrinter.parseDateTime(oDeviceStatus.getJSONObject("CurrentDate"), oDeviceStatus.getJSONObject("CurrentTime"));

		leaseMode = oDeviceStatus.getInt("LeaseMode");
		fnSerialNumber = parseSerialNumber(oDeviceStatus.getJSONArray("FNSerialNumber"));
		fnLastFiscalDocumentNumber = oDeviceStatus.getLong("FNLastFiscalDocumentNumber");
		leaseExpiredSoon = oDeviceStatus.getInt("LeaseExpiredSoon");
		// Here date and time come in a single object, so the one-argument overload is used.
		fnLastFiscalDocumentDate = StarrusPrinter.parseDateTime(oDeviceStatus.getJSONObject("FNLastFiscalDocumentDate"));

	}

	/** серийный номер ФН приходит массивом кодов символов */
	private String parseSerialNumber(final JSONArray array) {
		StringBuilder sb = new StringBuilder();
		for (Object num : array) {
			// Each element must be an Integer, otherwise a ClassCastException is thrown. The cast
			// to char keeps the low 16 bits, so [49, 50] becomes "12". An empty array gives "".
			char c = (char) ((Integer) num).intValue();
			sb.append(c);
		}
		return sb.toString();
	}

}
