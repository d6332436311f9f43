/*
 * Reads a sales file and passes its text, the shop code, the cash code and an optional cash id to
 * the SalesLoader bean, then prints each returned report line to standard output. Arguments
 * starting with "--" are not counted as positional values but still reach Spring as settings. Too
 * few positional values, or either load exception, ends the process with status 1.
 */
package su.obvaza.artixinterchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

import su.obvaza.artixinterchange.load.LoadIgnoreSalesFromWrongCashException;
import su.obvaza.artixinterchange.load.LoadStoreException;
import su.obvaza.artixinterchange.load.SalesLoader;

/**
 * Загружает файл продаж кассы в базы продаж, как это делает кассовый сервер при получении файла.
 */
@SpringBootApplication(scanBasePackages = "su.obvaza", exclude = DataSourceAutoConfiguration.class)
public class ArtixInterchangeApplication {
    private static final String USAGE = "Usage: java -jar artixinterchange.jar <sales file> <shop code> <cash code> [cash id] [--setting=value ...]";

    public static void main(String[] args) throws IOException {
        // Example: a.json 12 3 --x=1 gives [a.json, 12, 3], so the cash id is null and the setting
        // goes only to Spring.
        List<String> arguments = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toList();
        if (arguments.size() < 3) {
            System.err.println(USAGE);
            System.exit(1);
        }
        // The file is read before the context starts, so a missing file fails without booting
        // Spring.
        String content = Files.readString(Path.of(arguments.get(0)));
        String cashId = arguments.size() > 3 ? arguments.get(3) : null;
        try (ConfigurableApplicationContext context = SpringApplication.run(ArtixInterchangeApplication.class, args)) {
            context.getBean(SalesLoader.class).load(content, arguments.get(1), arguments.get(2), cashId).forEach(System.out::println);
        } catch (LoadStoreException | LoadIgnoreSalesFromWrongCashException e) {
            // The context is already closed when this runs, and only the English message is
            // printed, not messageRu.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
