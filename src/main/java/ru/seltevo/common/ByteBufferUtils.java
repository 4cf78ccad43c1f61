package ru.seltevo.common;

import java.nio.ByteBuffer;

/**
 * Утилиты для работы с ByteBuffer <br>
 * <p>
 * Позволяют работать с беззнаковыми значениями
 */
public class ByteBufferUtils {

	/**
	 * Чтение короткого беззнакового целого (от 0 до 255) из специального значения
	 * в виде целого 32 бита
	 */
	public static short getUnsignedByte(ByteBuffer buffer) {
		// Masking undoes sign extension: the stored byte 0xFF reads as 255, not -1.
		return (short) (buffer.get() & 0xFF);
	}

	/**
	 * Запись короткого беззнакового целого (от 0 до 255) в специальное значение в
	 * виде целого 32 бита
	 */
	public static void putUnsignedByte(ByteBuffer buffer, int data) {
		// Only the low 8 bits are written: 256 is stored as 0, and 300 as 44.
		buffer.put((byte) (data & 0xFF));
	}

	/**
	 * Чтение короткого беззнакового целого (от 0 до 255) из специального значения
	 * в виде целого 32 бита
	 */
	public static short getUnsignedByte(ByteBuffer buffer, int index) {
		// Index variants read and write at an absolute position and leave the buffer position
		// unchanged.
		return (short) (buffer.get(index) & 0xFF);
	}

	/**
	 * Запись короткого беззнакового целого (от 0 до 255) в специальное значение в
	 * виде целого 32 бита
	 */
	public static void putUnsignedByte(ByteBuffer buffer, int index, int data) {
		buffer.put(index, (byte) (data & 0xFF));
	}
	
	/**
	 * Чтение беззнакового целого из специального значения в виде целого 32 бита
	 */
	public static int getUnsignedShort(ByteBuffer buffer) {
		// The result is in 0..65535. Byte order follows the buffer's order().
		return buffer.getShort() & 0xFFFF;
	}

	/**
	 * Запись беззнакового целого в специальное значение в виде целого 32 бита
	 */
	public static void putUnsignedShort(ByteBuffer buffer, int data) {
		// Values outside 0..65535 keep only their low 16 bits: 65536 becomes 0, and -1 becomes
		// 65535.
		buffer.putShort((short)(data & 0xFFFF));
	}

	/**
	 * Чтение беззнакового целого из специального значения в виде целого 32 бита
	 */
	public static int getUnsignedShort(ByteBuffer buffer, int index) {
		return buffer.getShort(index) & 0xFFFF;
	}

	/**
	 * Запись беззнакового целого в специальное значение в виде целого 32 бита
	 */
	public static void putUnsignedShort(ByteBuffer buffer, int index, int data) {
		buffer.putShort(index, (short)(data & 0xFFFF));
	}

	/**
	 * Чтение беззнакового целого из специального значения в виде целого 64 бита
	 */
	public static long getUnsignedInt(ByteBuffer buffer) {
		// The mask must be a long literal. With an int mask, -1 would stay -1 after widening
		// instead of becoming 4294967295.
		return buffer.getInt() & 0xFFFF_FFFFL;
	}

	/**
	 * Запись беззнакового целого в специальное значение в виде целого 64 бита
	 */
	public static void putUnsignedInt(ByteBuffer buffer, long data) {
		// Only the low 32 bits are written: 4294967296 is stored as 0.
		buffer.putInt((int) (data & 0xFFFF_FFFFL));
	}

	/**
	 * Чтение беззнакового целого из специального значения в виде целого 64 бита
	 */
	public static long getUnsignedInt(ByteBuffer buffer, int index) {
		return buffer.getInt(index) & 0xFFFF_FFFFL;
	}

	/**
	 * Запись беззнакового целого в специальное значение в виде целого 64 бита
	 */
	public static void putUnsignedInt(ByteBuffer buffer, int index, long data) {
		buffer.putInt(index, (int)(data & 0xFFFF_FFFFL));
	}
}
