// Stand-in for the cash server's sale info repository (not part of this module): nothing here calls it.
package su.obvaza.cashserver.core.cashregistry.dao;

import org.springframework.stereotype.Repository;

@Repository
public class SaleInfoRepository {
}
