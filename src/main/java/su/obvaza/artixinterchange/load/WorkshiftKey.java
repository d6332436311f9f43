package su.obvaza.artixinterchange.load;

import lombok.Value;

/**
 * Ключ смены в загружаемом файле: касса, номер смены и хранилище.
 */
@Value
public class WorkshiftKey {
    /**
     * Value equality over all three fields lets this key work in a HashMap.
     */
    String cashCode;
    Integer shift;
    String storeId;
}
