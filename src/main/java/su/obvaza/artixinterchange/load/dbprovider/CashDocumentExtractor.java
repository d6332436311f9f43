package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Поиск загруженных чеков, например для возврата.
 */
public interface CashDocumentExtractor {
}
