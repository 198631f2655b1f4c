/*
 * Keeps one managed session per user id, taking a new one from the Spring context on the first
 * request and reusing it afterwards. getSession resolves races with putIfAbsent: if two threads
 * create a session for the same user, the first one stored wins and the other is dropped.
 * recycleSessions asks every stored session to recycle.
 */
package com.vmware.srm.o11n.connection.impl;

import com.vmware.srm.o11n.connection.IManagedSession;
import com.vmware.srm.o11n.connection.ISessionManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SessionManager implements ISessionManager {

    @Autowired
    private ApplicationContext _applicationContext;

    private ConcurrentMap<String, IManagedSession> _sessionByUserId = new ConcurrentHashMap<>();

    @Override
    public IManagedSession getSession(String userId) {
        IManagedSession session = _sessionByUserId.get(userId);
        if (session != null) {
            return session;
        }

        session = _applicationContext.getBean(IManagedSession.class);
        IManagedSession prevSession = _sessionByUserId.putIfAbsent(userId, session);
        if (prevSession != null) {
            session = prevSession;
        }

        return session;
    }

    @Override
    public void recycleSessions() {
        // Sessions are never removed from the map, so recycling reaches every user seen so far.
        _sessionByUserId.forEach((key, session) -> session.recycle());
    }

}
