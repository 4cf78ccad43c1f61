package ru.seltevo.frk.server;

import java.util.Map;

/**
 * Интерфейс драйвера фискальника
 */
public interface IDeviceDriver {

    void init(Map<String, String> config) throws Exception;
    
    void touchDriver() throws Exception;

    /**
     * закрылись потоки, связанные с фискальником
     */
    void shutdown();

    /**
     * Получение статуса драйвера
     */
    String getStatus();
}
