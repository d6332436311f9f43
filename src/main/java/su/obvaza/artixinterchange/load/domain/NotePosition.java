/*
 * Lombok @Data bean holding one document note: its id, trigger id, trigger type and text.
 */
package su.obvaza.artixinterchange.load.domain;

import lombok.Data;

/**
 * Заметка к документу.
 */
@Data
public class NotePosition {
    private String noteid;
    private String triggerid;
    private Integer triggertype;
    private String data;
}
