/*
 * Wraps session requests against the endpoint's /Session resource: creating posts a session as
 * JSON, fetching reads one back as JSON, and deleting sends a DELETE for either a given id or the
 * client's own auth token.
 */
package com.fenrovex.cusa.meapmobile.android.client.session;

import com.fenrovex.cusa.meapmobile.android.client.MIMETypes;
import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;

public class SessionClient extends RestfulClient {

    public SessionClient(String endpoint, SessionCredentials credentials) {
        super(endpoint + "/Session", credentials);
    }

    public void createSession(Session session) {
        String relative = "";
        this.doPostJSON(relative, session, MIMETypes.MIME_SESSION);
    }

    public void deleteMySession() {
        // The caller's own auth token serves as the session id in the path.
        String relative = "/" + getAuthToken();
        this.doDelete(relative);
    }

    public void deleteSession(String sessionId) {
        String relative = "/" + sessionId;
        this.doDelete(relative);
    }

    public Session getSession(String sessionId) {
        String relative = "/" + sessionId;
        return this.doGetJSON(relative, Session.class);
    }

}
