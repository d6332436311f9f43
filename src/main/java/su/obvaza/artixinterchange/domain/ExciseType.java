package su.obvaza.artixinterchange.domain;

import java.util.Locale;

/**
 * Вид маркированного товара.
 */
public enum ExciseType {
    ALCOHOL,
    TOBACCO,
    SHOES,
    CLOTHES,
    LINEN,
    PERFUME,
    TYRES,
    PHOTO,
    MILK,
    WATER,
    MEDICINE;

    /**
     * @param name имя вида в любом регистре
     * @return вид; ALCOHOL, если имя не задано
     */
    public static ExciseType fromString(String name) {
        // Locale.ROOT keeps the case mapping independent of the system locale. An unknown name
        // throws IllegalArgumentException.
        return name == null ? ALCOHOL : valueOf(name.toUpperCase(Locale.ROOT));
    }
}
