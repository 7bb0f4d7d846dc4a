package udms.core.udbc.session.exception;

import java.util.UUID;

/**
 * Thrown for a session id that is unknown.
 */
public class SessionNotFoundException extends Exception {

    private final UUID sessionId;

    public SessionNotFoundException(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
