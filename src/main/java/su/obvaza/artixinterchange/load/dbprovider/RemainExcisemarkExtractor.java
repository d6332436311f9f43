package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Статусы и остатки акцизных марок.
 */
public interface RemainExcisemarkExtractor {
}
