package ru.seltevo.common.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

/**
 * Потокобезопасный класс для расчета среднего значения <code>T</code> последних <code>N</code> событий для каждой заданной единицы времени
 * <br>
 * Позволяет:
 * 	<br><b>1.</b> Добавлять значения <code>T</code> за определенный период до момента текущего времени <code>timestamp</code>.
 * 	<br><b>2.</b> Получить суммарное значение для ряда последних <code>len</code> интервалов (шагов) <code>unit</code> времени до 
 * момента текущего времени <code>timestamp</code>.
 *	<br><b>3.</b> Рассчитать среднее значение для <code>T</code> для ряда последних <code>len</code> интервалов (шагов) <code>unit</code> 
 * времени до момента текущего времени <code>timestamp</code>.
 */
public class AverageCounterEx {

	private final TimeUnit unit;

	/**
	 * Only the current unit and the slot cleared ahead are reserved, with no extra margin. The
	 * default window is slots - 2.
	 */
	private final int slots;

	/**
	 * Per slot: values holds the sum from add, or a running mean after addAverage. counts holds
	 * how many values went in.
	 */
	private final double[] values;
	private final long[] counts;

	private final long bucketMillis;

	/**
	 * Plain field. All reads and writes happen inside synchronized methods, through advance.
	 */
	private long lastIndex = 0;

	/**
	 * Среднее значение считается от (now, now-len-1units)<br>
	 * (скорее всего исключая текущий момент (-1units) суммируемый значений недостаточно)
	 * @param len размер "скользящего окна"
	 * @param unit единицы измерения
	 */
	public AverageCounterEx(long len, TimeUnit unit) {
		this.unit = unit;
		this.slots = (int) len + 2;
		this.values = new double[slots];
		this.counts = new long[slots];
		this.bucketMillis = TimeUnit.MILLISECONDS.convert(1, this.unit);
	}

	/**
	 * Добавить очередное значение дробного типа <code>val</code> к ячейке единицы времени, содержащей момент <code>timestamp</code>,
	 * и увеличить счетчик значений этой ячейки.
	 * @param timestamp время события
	 * @param val значение типа <code>double</code>
	 */
	public synchronized void add(long timestamp, double val) {
		long index = timestamp / bucketMillis;
		advance(index);
		int bucket = (int) (index % slots);

		values[bucket] += val;
		counts[bucket]++;
	}

	/**
	 * @param timestamp время события
	 * @param val значение типа <code>double</code>
	 * @return сумма значений для временного ряда
	 */
	public synchronized long addAndGetSum(long timestamp, double val) {
		add(timestamp, val);
		double sum = 0;
		// Sums every slot, including the current unit, regardless of any window length.
		for (int i = 0; i < slots; i++) {
			sum += values[i];
		}
		return (long) sum;
	}

	/**
	 * @param timestamp время события
	 * @param val значение типа <code>double</code>
	 * @return среднее значение ячейки, содержащей момент <code>timestamp</code>
	 */
	public synchronized double addAverage(long timestamp, double val, MathContext ctx) {
		long index = timestamp / bucketMillis;
		advance(index);
		int bucket = (int) (index % slots);
		// Running mean: new = (mean * count + val) / (count + 1). Example: a mean of 4 over 2
		// values plus 7 gives (8 + 7) / 3 = 5. The slot then holds a mean, and getSum adds means.
		return values[bucket] = BigDecimal.valueOf(values[bucket])
				.multiply(BigDecimal.valueOf(counts[bucket]), ctx)
				.add(BigDecimal.valueOf(val), ctx)
				.divide(BigDecimal.valueOf(++counts[bucket]), ctx).doubleValue();
	}

	/**
	 * @param timestamp время события
	 * @param val значение типа <code>double</code>
	 * @return среднее значение ячейки, содержащей момент <code>timestamp</code>
	 */
	public synchronized double addAverage(long timestamp, double val) {
		long index = timestamp / bucketMillis;
		advance(index);
		int bucket = (int) (index % slots);
		// Same running mean in double arithmetic, without a MathContext.
		return values[bucket] = (values[bucket] * counts[bucket] + val) / ++counts[bucket];
	}

	/**
	 * Подсчитать сумму значений для всех единиц времени, составляющих "скользящее окно" с текущей момента времени <code>ts</code>. 
	 * <br><i>P.S.</i> Это не среднее значение.
	 * @param ts момент привязки к текущему моменту. 
	 * @return сумма значений последних <code>slots - 2</code> ячеек
	 */
	public synchronized double getSum(long ts) {
		return getSum(ts, slots - 2);
	}

	/**
	 * Подсчитать сумму значений последних len ячеек <i>с небольшим захватом</i> для "скользящего окна"
	 * до момента ts
	 * @param ts метка времени. Значение ячейки не учитывается. Учитываются ячейки до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @return сумма значений
	 */
	public synchronized double getSum(long ts, int len) {
		long index = ts / bucketMillis;

		advance(index);

		int to = (int) ((index - 1) % slots);

		return sumSlots(to, len);
	}

	/**
	 * Подсчитать сумму значений последних len ячеек <i>с небольшим захватом</i> для "скользящего окна"
	 * до момента ts
	 * @param ts метка времени. Значение ячейки не учитывается. Учитываются ячейки до ts-1unit включительно:
	 * [ts-len units ... ts-1units]
	 * @param len размер "скользящего окна", количество значений
	 * @param unit единицы измерения (значения других ячеек, не соответствующие единице измерения "скользящего окна",
	 * не будут учитываться)
	 * @return сумма значений
	 */
	public synchronized double getSum(long ts, int len, TimeUnit unit) {
		long index = ts / bucketMillis;

		advance(index);

		int to = (int) ((index - 1) % slots);

		return sumSlots(to, (int) this.unit.convert(len, unit));
	}

	/**
	 * Среднее значение счетчика с ее заполнения. Приведение типа в return-е.
	 * @return среднее значение
	 */
	public double getAverage(long ts) {
		// getSum takes the lock. The division here runs outside it.
		return getSum(ts) / (double) (slots - 2);
	}

	/**
	 * Среднее значение с точностью <code>MathContext</code> счетчика с ее заполнения. Приведение типа в return-е.
	 * @return среднее значение
	 */
	public double getAverage(long ts, MathContext ctx) {
		return BigDecimal.valueOf(getSum(ts))
				.divide(BigDecimal.valueOf(slots - 2), ctx).doubleValue();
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
		// The divisor is len in the caller's unit, so a minutes window over a seconds counter
		// gives a per-minute average.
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
	public synchronized double getPrevious(long ts) {
		long index = ts / bucketMillis;
		// Advances first, so a slot from a full cycle ago is cleared before the read.
		advance(index);
		return values[((int) ((index - 1) % slots))];
	}

	/**
	 * Caller holds the instance lock. An older index takes the else branch, which then clears
	 * nothing, and lastIndex is kept.
	 */
	private void advance(long index) {
		long delta = index - lastIndex;
		/* Особые случаи:
		 * 1. было относительно недавнее обновление и мы не сильно давно не обновляли счетчик - 
		 * значит надо очистить слоты между lastUpdateTs и slot(now)
		 * 2. очень большое изменение времени - clear()
		 */
		if (delta >= slots) {
			// clear entire
			clearSlots(0, slots);
		} else {
			// очищаем перед началом записи
			for (long i = lastIndex + 1; i <= index + 1; i++) {
				int slot = (int) (i % slots);
				values[slot] = 0;
				counts[slot] = 0;
			}
		}
		lastIndex = Math.max(lastIndex, index);
	}

	public TimeUnit getTimeUnit() {
		return unit;
	}


	private void clearSlots(int from, int count) {
		for (int i = from; i >= 0 && count-- > 0; i--) {
			values[i] = 0;
			counts[i] = 0;
		}
		for (int i = slots - 1; (count-- > 0) && (i > from); i--) {
			values[i] = 0;
			counts[i] = 0;
		}
	}


	private double sumSlots(int to, int len) {
		double sum = 0;
		for (int i = to; i >= 0 && len-- > 0; i--) {
			sum += values[i];
		}
		for (int i = slots - 1; (len-- > 0) && (i > to); i--) {
			sum += values[i];
		}
		return sum;
	}

	public long get(long ts) {
		// The fractional part of the sum is dropped.
		return (long)getSum(ts);
	}

	/**
	 * Each call adds typeInc to the current slot and returns the sum of all slots.
	 */
	public long addAndGet(long t, int typeInc) {
		return addAndGetSum(t, typeInc);
	}

	/**
	 * Load demo: 50 writer threads and one reader printing the window sum twice a second.
	 */
	public static void main(String[] args) {
		final AverageCounterEx ac = new AverageCounterEx(60L, TimeUnit.SECONDS);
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

		for (int i = 0; i < 50; i++) {
			new Thread(generator).start();
		}
		new Thread(consumer).start();
	}
}
