/*
 * Reruns every SecurityLogDBProviderTest case with GLOBAL_PSQL as the only load mode.
 */
package su.obvaza.artixinterchange.load.dbprovider.impl;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "salesLoadModes=GLOBAL_PSQL")
class SecurityLogDBProviderPostgreSqlTest extends SecurityLogDBProviderTest {
}
