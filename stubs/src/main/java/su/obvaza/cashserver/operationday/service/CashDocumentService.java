// Stand-in for the cash server's operation-day subsystem (not part of this module): logs the cash document it is handed.
package su.obvaza.cashserver.operationday.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.load.domain.CashDocument;

@Service
public class CashDocumentService {
    private static final Logger log = LoggerFactory.getLogger(CashDocumentService.class);

    public void addCashDocumentFromLoadDocument(CashDocument cashDocument, String shopCode) {
        log.info("Operation day: document {} (type {}) of cash {} in shop {}",
                cashDocument.getDocNum(), cashDocument.getDocType(), cashDocument.getCashCode(), shopCode);
    }
}
