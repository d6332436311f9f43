package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Ответы кассиров.
 */
public interface CashierResponseDBProviderApi {
}
