/*
 * REST client for sessions: the base URL gets "/Session" appended through StringUtils.concatTwo,
 * and openSession passes "/" plus the id to getObject, mapping the reply to Session.
 */
package app.session;

import app.net.upload.RestfulClient;
import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.client.session.Session;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

public class SessionClient extends RestfulClient {
    public SessionClient(String baseUrl, SessionCredentials cred)
    {
        super(StringUtils.concatTwo(baseUrl, "/Session"), cred);
    }

    public Session openSession(String sessionId)
    {
        return getObject("/" + sessionId, Session.class);
    }
}
