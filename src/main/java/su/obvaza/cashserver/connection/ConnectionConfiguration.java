/*
 * Creates the two connection-manager beans that SalesJdbcTemplates chooses between, one for
 * MariaDB and one for PostgreSQL. Each bean builds a Hikari pool from its url, username and
 * password properties and reads its schema script from the classpath. For every configured load
 * mode that this server serves, it runs the script with the database-name placeholders filled for
 * that mode. A server none of whose modes are configured gets a pool but no schema run.
 */
package su.obvaza.cashserver.connection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.zaxxer.hikari.HikariDataSource;

import su.obvaza.artixinterchange.load.DBNameUtils;
import su.obvaza.artixinterchange.load.LoadMode;
import su.obvaza.cashserver.core.SettingsHolder;

/**
 * Подключения к MariaDB и PostgreSQL. К серверу подключаемся, только если его использует настроенный режим загрузки:
 * тогда для каждого такого режима создаётся (IF NOT EXISTS) его база со всеми таблицами.
 */
@Configuration
public class ConnectionConfiguration {

    @Bean
    public InnerConnectionManager createConnectionManager(@Value("${mariadb.url}") String url, @Value("${mariadb.username}") String username,
            @Value("${mariadb.password}") String password, SettingsHolder settingsHolder, DBNameUtils dbNameUtils) throws IOException {
        // MariaDB serves both GLOBAL_MYSQL and STORE_MYSQL, so with both configured the script
        // runs twice, once into each mode's database.
        return prepare(url, username, password, "schema-mysql.sql", List.of(LoadMode.GLOBAL_MYSQL, LoadMode.STORE_MYSQL), settingsHolder, dbNameUtils);
    }

    @Bean
    public InnerConnectionManager createPostgreConnectionManager(@Value("${postgresql.url}") String url, @Value("${postgresql.username}") String username,
            @Value("${postgresql.password}") String password, SettingsHolder settingsHolder, DBNameUtils dbNameUtils) throws IOException {
        return prepare(url, username, password, "schema-postgresql.sql", List.of(LoadMode.GLOBAL_PSQL), settingsHolder, dbNameUtils);
    }

    private static InnerConnectionManager prepare(String url, String username, String password, String schema, List<LoadMode> serverModes,
            SettingsHolder settingsHolder, DBNameUtils dbNameUtils) throws IOException {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        String script;
        // try-with-resources closes the classpath stream even if reading fails; a missing script
        // throws IOException, and the bean is not created.
        try (InputStream in = new ClassPathResource(schema).getInputStream()) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (LoadMode loadMode : LoadMode.convert(settingsHolder.getCurrent().getSalesLoadModes())) {
            if (serverModes.contains(loadMode)) {
                // The cluster id is empty, so the schema goes into the mode's base database name;
                // the filled text becomes the bytes the populator reads.
                byte[] sql = dbNameUtils.replaceDbPrefix(script, "", loadMode).getBytes(StandardCharsets.UTF_8);
                // The populator splits the script into statements and runs them in order; by
                // default a failing statement throws, which fails bean creation.
                new ResourceDatabasePopulator(new ByteArrayResource(sql)).execute(dataSource);
            }
        }
        // The pool used for schema setup is the one handed out afterwards to every template built
        // from this manager.
        return new InnerConnectionManager(dataSource);
    }
}
