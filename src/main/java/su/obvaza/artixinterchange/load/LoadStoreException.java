/*
 * Unchecked, so callers need not declare it; its message is the cause's toString.
 */
package su.obvaza.artixinterchange.load;

/**
 * Ошибка сохранения загружаемых данных.
 */
public class LoadStoreException extends RuntimeException {
    public LoadStoreException(Throwable cause) {
        super(cause);
    }
}
