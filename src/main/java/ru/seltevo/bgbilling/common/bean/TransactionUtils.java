package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.util.Map;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Утилиты для трансзакций.
 */
public class TransactionUtils {

    /**
     * Добавляет минимальную и максимальную сумму в шаблон.
     *
     * @param setup         конфигурация.
     * @param velocity      данные для velocity.
     * @param minSumKey     ключ для минимальной сумму в конфигурации.
     * @param defaultMinSum значение минимальной сумму по умолчанию.
     * @param maxSumKey     ключ для максимальной сумму в конфигурации.
     * @param defaultMaxSum значение максимальной сумму по умолчанию.
     */
    public static void setMinMaxSum(ParameterMap setup, Map<String, Object> velocity,
                                    String minSumKey, int defaultMinSum, String maxSumKey, int defaultMaxSum) {

        // The template reads the fixed keys sumMin and sumMax. A default applies only when its key
        // is missing from the setup; for example, a default of 100 becomes BigDecimal 100 before
        // formatting.
        velocity.put("sumMin", Utils.formatBigDecimalSumm(setup.getBigDecimal(minSumKey, new BigDecimal(defaultMinSum))));
        velocity.put("sumMax", Utils.formatBigDecimalSumm(setup.getBigDecimal(maxSumKey, new BigDecimal(defaultMaxSum))));
    }

}
