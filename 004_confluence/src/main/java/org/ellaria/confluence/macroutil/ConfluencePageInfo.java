/*
 * Holds the content a macro renders and the HTTP request taken from the thread-local at
 * construction, so it must be built on the request thread. The user, by contrast, is read from its
 * thread-local on each call. After close drops both references, the content, space, request,
 * session and both storages come back null.
 */
package org.ellaria.confluence.macroutil;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The page a macro runs on, with the current user and the HTTP request of the running thread.
 */
public class ConfluencePageInfo {

    private ContentEntityObject content;
    private HttpServletRequest request;

    public ConfluencePageInfo(ContentEntityObject content) {
        this.content = content;
        this.request = ServletContextThreadLocal.getRequest();
    }

    public void close() {
        this.content = null;
        this.request = null;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        // Only AbstractPage content has a space; other content or null gives null.
        return content instanceof AbstractPage ? ((AbstractPage) content).getSpace() : null;
    }

    public ConfluenceUser getCurrentUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpSession getSession() {
        // Passing false returns an existing session without creating one.
        return request == null ? null : request.getSession(false);
    }

    public RequestAttributeStorage getRequestAttributes() {
        // A new wrapper is made on each call.
        return request == null ? null : new RequestAttributeStorage(request);
    }

    public RequestParameterStorage getRequestParams() {
        return request == null ? null : new RequestParameterStorage(request);
    }
}
