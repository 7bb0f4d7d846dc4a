/*
 * Declares the session lifecycle: open logs a user in and returns a session UUID, and close, beat
 * and decay each take that UUID to act on the same session.
 */
package udms.core.udbc.server.api;

import java.io.IOException;
import java.util.UUID;

import udms.core.security.accesscontrol.exception.LoginException;
import udms.core.security.accesscontrol.exception.RoleNotExistException;

/**
 *
 * 
 * 远程客户端申请创建session，返回唯一的session id<br>
 * 用户登录时返回session id，其他请求需要提供session id<br>
 * null表示创建或者保持session失败
 * 
 */
public interface Connection {

    public UUID open(String user, String password) 
            throws IOException,RoleNotExistException, LoginException;

    public void close(UUID sessionId);

    public void beat(UUID sessionId);

    public void decay(UUID sessionId);

}
