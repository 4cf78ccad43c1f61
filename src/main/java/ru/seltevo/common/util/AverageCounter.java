package ru.seltevo.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Потокобезопасный счетчик среднего значения последних N событий для каждой единицы времени
 * <br>
 * Позволяет добавлять значения для определенных моментов времени и
 * получать сумму добавленных значений за определенный период до момента текущего времени уходящего в прошлое.
 */
public class AverageCounter {

	private final TimeUnit unit;

	/**
	 * Example: len 60 gives 72 slots. One slot is the current, unfinished unit, one is the slot
	 * cleared ahead in advance, and 10 are margin. The default window is slots - 12, which equals
	 * len.
	 */
	private final int slots;

	/**
	 * Ring buffer: the unit index ts / bucketMillis maps to slot index % slots.
	 */
	private final AtomicLongArray buckets;
	
	private final long bucketMillis;
	
	/**
	 * Highest unit index seen. It starts at 0, so the first real timestamp jumps far ahead and
	 * clears every slot.
	 */
	private final AtomicLong lastIndex = new AtomicLong();
		
	/**
	 * Среднее значение считается от (now, now-len-1units)<br>
	 * (скорее всего исключая текущий момент (-1units) суммируемый значений недостаточно)
	 * @param len размер "скользящего окна"
	 * @param unit единицы измерения
	 */
	public AverageCounter(long len, TimeUnit unit) {
		this.unit = unit;
		this.slots = (int) len + 2 + 10;
		this.buckets = new AtomicLongArray(slots);
		// With SECONDS this is 1000. The unit must be MILLISECONDS or coarser; finer units convert
		// to 0 and the divisions by bucketMillis throw ArithmeticException.
		this.bucketMillis = TimeUnit.MILLISECONDS.convert(1, this.unit);
	}
	
	/**
	 * Учесть значение delta для данной метки времени
	 * @param ts метка времени
	 * @param value добавляемое значение
	 */
	public void add(long ts, long value) {
		// Example: ts 125_500 ms with SECONDS gives index 125, and with 72 slots that is bucket
		// 53.
		long index = ts / bucketMillis;
		advance(index);
		int bucket = (int) (index % slots);
		buckets.getAndAdd(bucket, value);
	}

	/**
	 * Получить сумму значений всех ячеек для "скользящего окна"
	 * @param ts метка времени
	 * @return сумма значений
	 */
	public long getSum(long ts) {
		return getSum(ts, slots - 2 - 10);
	}

	/**
	 * Получить сумму значений последних len ячеек с небольшим захватом для "скользящего окна"
	 * до момента ts
	 * @param ts метка времени. Значение ячейки не учитывается. Учитываются ячейки до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @return сумма значений
	 */
	public long getSum(long ts, int len) {
		long index = ts / bucketMillis;

		advance(index);

		// The slot before the current unit. The current unit is still filling, so it is left out
		// of the sum.
		int to = (int) ((index - 1) % slots);

		return sumSlots(to, len);
	}

	/**
	 * Получить сумму значений последних len ячеек с небольшим захватом для "скользящего окна"
	 * до момента ts
	 * @param ts метка времени. Значение ячейки не учитывается. Учитываются ячейки до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @param unit единицы измерения (значения других ячеек, не соответствующие единице измерения "скользящего окна",
	 * не будут учитываться)
	 * @return сумма значений
	 */
	public long getSum(long ts, int len, TimeUnit unit) {
		long index = ts / bucketMillis;

		advance(index);

		int to = (int) ((index - 1) % slots);

		// len is converted to this counter's unit. Example: a SECONDS counter asked for 2 MINUTES
		// sums 120 slots. sumSlots never reads more than slots cells.
		return sumSlots(to, (int) this.unit.convert(len, unit));
	}

	/**
	 * Среднее значение счетчика с ее заполнения
	 * @return среднее значение
	 */
	public double getAverage(long ts) {
		// Divides by the configured window length, not by how many units actually received data.
		return getSum(ts) / (double) (slots - 2 - 10);
	}

	/**
	 * Среднее значение счетчика с ее заполнения
	 * @return среднее значение
	 */
	public double getAverage(long ts, MathContext ctx) {
		return BigDecimal.valueOf(getSum(ts))
				.divide(BigDecimal.valueOf(slots - 2 - 10), ctx).doubleValue();
	}

	/**
	 * Получить среднее значение последних len ячеек с небольшим захватом для "скользящего окна"
	 * @param ts метка времени. Значение ячейки не учитывается. Среднее значение высчитывается только для ячеек до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @return среднее значение
	 */
	public double getAverage(long ts, int len) {
		return getSum(ts, len) / (double) len;
	}

	/**
	 * Получить среднее значение последних len ячеек с небольшим захватом для "скользящего окна"
	 * @param ts метка времени. Значение ячейки не учитывается. Среднее значение высчитывается только для ячеек до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @return среднее значение
	 */
	public double getAverage(long ts, int len, MathContext ctx) {
		return BigDecimal.valueOf(getSum(ts, len))
				.divide(BigDecimal.valueOf(len), ctx).doubleValue();
	}

	/**
	 * Получить среднее значение последних len ячеек с небольшим захватом для "скользящего окна"
	 * @param ts метка времени. Значение ячейки не учитывается. Среднее значение высчитывается только для ячеек до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @param unit единицы измерения (значения других ячеек, не соответствующие единице измерения "скользящего окна",
	 * не будут учитываться)
	 * @return среднее значение
	 */
	public double getAverage(long ts, int len, TimeUnit unit) {
		// The sum covers len converted to this unit, but the divisor is len in the caller's unit.
		// Example: 2 MINUTES over a SECONDS counter sums 120 seconds and divides by 2, giving a
		// per-minute average.
		return getSum(ts, (int) this.unit.convert(len, unit)) / (double) len;
	}

	/**
	 * Получить среднее значение последних len ячеек с небольшим захватом для "скользящего окна"
	 * @param ts метка времени. Значение ячейки не учитывается. Среднее значение высчитывается только для ячеек до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @param unit единицы измерения (значения других ячеек, не соответствующие единице измерения "скользящего окна",
	 * не будут учитываться)
	 * @return среднее значение
	 */
	public double getAverage(long ts, int len, TimeUnit unit, MathContext ctx) {
		return BigDecimal.valueOf(getSum(ts, (int) this.unit.convert(len, unit)))
				.divide(BigDecimal.valueOf(len), ctx).doubleValue();
	}

	/**
	 * Получить значение предыдущей единицы измерения<br>
	 * (текущий момент уменьшается на единицу TimeUnit)
	 * @param ts метка времени
	 * @return значение предыдущей единицы измерения
	 */
	public long getPrevious(long ts) {
		long index = ts / bucketMillis;
		// Advances first, so the slots of units that received no events read as zero.
		advance(index);
		return buckets.get((int) ((index - 1) % slots));
	}
	
	private void advance(long index) {
		// Timestamps at or before the last index return at once and are still added to their slot.
		long currentIndex = lastIndex.get();
		if (currentIndex >= index)
			return;
		
		long delta = index - currentIndex;
		synchronized (this) {
			currentIndex = lastIndex.get();
			delta = index - currentIndex;
			// только поток, успешно сменивший индекс, выполняет очистку
			if (currentIndex < index && lastIndex.compareAndSet(currentIndex, index)) {
				/* Особые случаи:
				 * 1. было относительно недавнее обновление и мы не сильно давно не обновляли счетчик - 
				 * значит надо очистить слоты между lastUpdateTs и slot(now)
				 * 2. очень большое изменение времени - clear()
				 */
				if (delta > 1) {
					long block = delta;
					if (block >= slots) {
						// clear entire
						clearSlots(0, slots);
					} else {
						// Clearing runs backwards from the slot ahead of the new index and covers
						// every unit since the last update. Example: 72 slots and delta 28 clear
						// 28 slots.
						int from = (int) ((index + 1) % slots);
						clearSlots(from, (int) block);
					}
				} else {
					// очищаем перед началом записи
					int slot = (int) ((index + 1) % slots);
					buckets.set(slot, 0);
				}
			}
		}
	}

	public TimeUnit getTimeUnit() {
		return unit;
	}


	/**
	 * Clears count slots going backwards from `from` and wraps to the end of the array. It touches
	 * each slot at most once.
	 */
	private void clearSlots(int from, int count) {
		for (int i = from; i >= 0 && count-- > 0; i--) {
			buckets.set(i, 0);
		}
		for (int i = slots - 1; (count-- > 0) && (i > from); i--) {
			buckets.set(i, 0);
		}
	}


	/**
	 * Shares the monitor with the clearing block in advance, so a sum does not interleave with a
	 * clear. Atomic adds can still run during the sum.
	 */
	private synchronized long sumSlots(int to, int len) {
		long sum = 0;
		// Walks backwards with wrap-around. Example: to = 3, len = 5 reads slots 3, 2, 1, 0 and
		// then 71.
		for (int i = to; i >= 0 && len-- > 0; i--) {
			sum += buckets.get(i);
		}
		for (int i = slots - 1; (len-- > 0) && (i > to); i--) {
			sum += buckets.get(i);
		}
		return sum;
	}

	public long get(long ts) {
		return getSum(ts);
	}
	
	/**
	 * Load demo: 20 writer threads and one reader printing the window sum twice a second.
	 */
	public static void main(String[] args) {
		final AverageCounter ac = new AverageCounter(60L, TimeUnit.SECONDS);
		Runnable generator = () -> {
			for (int i = 0; i < 50_000_000; i++) {
				ac.add(System.currentTimeMillis(), 1);
			}
		};
		Runnable consumer = () -> {
			for (int i = 0; i < 5_000_000; i++) {
				System.out.println(NumberFormat.getInstance().format(ac.getSum(System.currentTimeMillis())));
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		for (int i = 0; i < 20; i++) {
			new Thread(generator).start();
		}
		new Thread(consumer).start();
	}
}
