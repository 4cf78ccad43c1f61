package ru.seltevo.common.worker;

/**
 * Объект, освобождающий ресурсы после выполнения задачи.
 */
public interface Recyclable {
    void recycle();
}
