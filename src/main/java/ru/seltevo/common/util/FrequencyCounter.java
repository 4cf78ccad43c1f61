package ru.seltevo.common.util;

import java.util.concurrent.TimeUnit;

/**
 * Считает суммы за последний период. При каждом add происходит смещение
 * итогов. Поэтому добавлять значения нужно регулярно, иначе можно произойти потерю данных
 * 
 */
public class FrequencyCounter {

    // последние оставляемые значения важны
    private final int bucketCount;
    
    private final long[] buckets;
    
    private final long bucketMillis;
    
    private long lastIndex = 0;    
    
    /**
     * Создать счетчик считающий значения за последние span единиц времени 
     * 
     * @param span период за который считаем сумму (задел для предыдущего периода хранится автоматически)
     * @param unit единица измерения span
     */
    public FrequencyCounter(long span, TimeUnit unit) {
  
        TimeUnit bu = chooseBucketUnit(unit);        
        // One extra bucket holds the current, partly filled interval. A span of 5 minutes gives
        // 301 one-second buckets, and 2 hours gives 121 one-minute buckets.
        bucketCount = 1+(int)bu.convert(span, unit);
        buckets = new long[bucketCount];
        bucketMillis = TimeUnit.MILLISECONDS.convert(1, bu);
    }
    
    /**
     * DAYS are counted in hours and HOURS in minutes. Every other unit is counted in seconds.
     */
    private static TimeUnit chooseBucketUnit(TimeUnit u) {
        switch (u) {            
            case DAYS:
                return TimeUnit.HOURS;
            case HOURS:
                return TimeUnit.MINUTES;
            default:
                return TimeUnit.SECONDS;
        }     
    }

    /**
     * Добавить значение
     * 
     * @param t время в миллисекундах
     * @param count добавленное значение
     */
    public synchronized void add(long t, long count) {
        // Inside the window only the slot after index is zeroed. That slot is the oldest in the
        // ring, so buckets skipped between calls keep old sums, which is why add must be called at
        // least once per bucket.
        long index = t / bucketMillis;
        long d = index - lastIndex;
        // lastIndex starts at 0, so the first call with an epoch time always falls into this
        // branch.
        if (d >= bucketCount) {
            // сбросить все
            clearBuckets(0, bucketCount);
        } else {
            // только текущий и следующий
            buckets[(int)((index+1)%bucketCount)] = 0;
        }
        lastIndex = index;
        // The ring slot is index modulo bucketCount.
        buckets[(int)(index % bucketCount)] += count;
    } 
    
    /**
     * Добавить значение и получить новую сумму
     * 
     * @param t время
     * @param count добавляемая велечина
     * @return новое значение
     */
    public synchronized long addAndGet(long t, long count) {
        long index = t / bucketMillis;
        long d = index - lastIndex;
        if (d >= bucketCount) {
            // сбросить все
            clearBuckets(0, bucketCount);
        } else {
            // только текущий и следующий
            buckets[(int)((index+1)%bucketCount)] = 0;
        }
        lastIndex = index;
        buckets[(int)(index % bucketCount)] += count;
        // сумма
        long s = 0;
        for (int i=0; i<bucketCount; i++) s+=buckets[i];
        return s;
    } 
    
    /**
     * получить сумму
     */
    public synchronized long get(long t) {
        // Reading also shifts the window and changes state, hence synchronized.
        long index = t / bucketMillis;
        long d = index - lastIndex;
        if (d >= bucketCount) {
            // сбросить все
            clearBuckets(0, bucketCount);
        } else {
            // только текущий и следующий
            buckets[(int)((index + 1)%bucketCount)] = 0;
        }
        lastIndex = index;
        
        // сумма
        long s = 0;
        for (int i=0; i<bucketCount; i++) s+=buckets[i];
        return s;
    } 
    
    /**
     * Циклически занулить n элементов начиная с idx
     */
    private void clearBuckets(int idx, int n) {
        // вниз
        int i = idx;
        while (i>=0 && n-- > 0) buckets[i--] = 0;
        // вверх
        i = bucketCount-1;
        while (n-- > 0 && i>idx) buckets[i--] = 0;    
    }

}
