package su.obvaza.artixinterchange.load.dbprovider;

/**
 * Смены, загруженные с касс.
 */
public interface WorkshiftExtractor {
}
