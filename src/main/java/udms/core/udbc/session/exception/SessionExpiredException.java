package udms.core.udbc.session.exception;

import java.util.UUID;

/**
 * Thrown for a session id that is expired.
 */
public class SessionExpiredException extends Exception {

    private final UUID sessionId;

    public SessionExpiredException(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
