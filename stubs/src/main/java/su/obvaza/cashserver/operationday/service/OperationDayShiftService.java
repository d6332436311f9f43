// Stand-in for the cash server's operation-day subsystem (not part of this module): logs the shift it is handed.
package su.obvaza.cashserver.operationday.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import su.obvaza.artixinterchange.load.domain.ShiftInfo;

@Service
public class OperationDayShiftService {
    private static final Logger log = LoggerFactory.getLogger(OperationDayShiftService.class);

    public void addOperationDayShiftFromShift(ShiftInfo shiftInfo) {
        log.info("Operation day: shift {} of cash {} in store {} (workshiftid {})",
                shiftInfo.getShift(), shiftInfo.getCashCode(), shiftInfo.getStoreId(), shiftInfo.getWorkshiftid());
    }
}
