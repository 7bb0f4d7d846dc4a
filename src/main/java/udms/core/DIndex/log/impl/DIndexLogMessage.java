/*
 * Serializable record of one logged operation, holding its type and the cdsId it touched;
 * DIndexLog stores it as an entry, and RecoveryHandle returns it for recovery.
 */
package udms.core.DIndex.log.impl;

import java.io.Serializable;

public class DIndexLogMessage implements Serializable {

    private static final long serialVersionUID = -399304330191729952L;
    private DIndexOperationType logTpye;

    private String cdsId;

    public DIndexLogMessage(DIndexOperationType logType, String cdsId) {
        this.logTpye = logType;

        this.cdsId = cdsId;
    }

    public DIndexOperationType getLogType() {
        return logTpye;
    }

    public String getCDSId() {
        return cdsId;
    }
}
