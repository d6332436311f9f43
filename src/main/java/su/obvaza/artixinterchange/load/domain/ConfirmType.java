package su.obvaza.artixinterchange.load.domain;

/**
 * Состояние резерва частичного выбытия.
 */
public enum ConfirmType {
    /**
     * Reordering these constants changes ordinal() and compareTo results.
     */
    RESERVE,
    COMMIT,
    CANCEL
}
