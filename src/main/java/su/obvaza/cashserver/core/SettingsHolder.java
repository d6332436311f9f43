/*
 * Spring component that registers ServerSettings for property binding and gives other beans the
 * single bound instance through getCurrent.
 */
package su.obvaza.cashserver.core;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Хранит действующие настройки сервера.
 */
@Component
@EnableConfigurationProperties(ServerSettings.class)
public class SettingsHolder {
    @Autowired
    private ServerSettings current;

    public ServerSettings getCurrent() {
        return current;
    }
}
