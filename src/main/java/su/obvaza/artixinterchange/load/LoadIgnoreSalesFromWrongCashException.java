package su.obvaza.artixinterchange.load;

import lombok.Getter;

/**
 * Продажи пришли с кассы, которая на кассовом сервере числится под другим магазином или кодом.
 */
@Getter
public class LoadIgnoreSalesFromWrongCashException extends RuntimeException {
    private final String messageRu;

    /**
     * main prints message; messageRu is kept alongside for Russian output.
     */
    public LoadIgnoreSalesFromWrongCashException(String message, String messageRu) {
        super(message);
        this.messageRu = messageRu;
    }
}
