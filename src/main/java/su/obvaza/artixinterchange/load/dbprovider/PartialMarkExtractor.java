package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Резервы частичного выбытия марок.
 */
public interface PartialMarkExtractor {
}
