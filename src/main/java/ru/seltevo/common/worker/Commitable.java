package ru.seltevo.common.worker;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Контекст, фиксирующий результат успешно выполненной задачи.
 */
public interface Commitable {
    void commit() throws BGException;
}
