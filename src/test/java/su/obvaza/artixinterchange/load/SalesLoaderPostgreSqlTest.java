package su.obvaza.artixinterchange.load;

import org.springframework.test.context.TestPropertySource;

/** The loader's jobs with GLOBAL_PSQL alone: the file lands in the PostgreSQL schema. */
@TestPropertySource(properties = "salesLoadModes=GLOBAL_PSQL")
class SalesLoaderPostgreSqlTest extends SalesLoaderTest {
}
