package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Доступ сервера к данным продаж одного вида.
 *
 * @param <T> объект продаж
 * @param <E> его идентификатор
 */
public interface SalesDBProvider<T, E> {
    /**
     * Store and cluster are passed on every call rather than held by the provider.
     */
    T save(T obj, String storeId, String clusterId);

    T getById(E id, String storeId, String clusterId);
}
