package su.obvaza.artixinterchange.load;

import lombok.Data;

/**
 * Результат сохранения одного документа: сам документ и признак того, что он был записан.
 */
@Data
public class StoreDocumentResult<T> {
    private final T document;
    private boolean loaded;
    private String clusterId;

    /**
     * clusterId is not set here and stays null until assigned.
     */
    public StoreDocumentResult(T document, boolean loaded) {
        this.document = document;
        this.loaded = loaded;
    }
}
