package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Позиция, которая может нести акцизную марку.
 */
@Data
public class ExcisemarkBasePosition {
    private String excisemark;
    /**
     * A plain string here, while ExciseMark holds a typed ExciseType.
     */
    private String excisetype;
}
