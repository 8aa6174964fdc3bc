package com.fenrovex.cusa.meapmobile.android.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

public class User {

    public Long id;
    /**
     * This is a primitive and never null, so every user points at a domain and setDomain cannot
     * clear it.
     */
    public long domainId;
    public String username;
    public String password;

    /**
     * Used to resolve relations
     */
    public transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    public transient UserDao myDao;

    public Domain domain;


    /**
     * Used to resolve relations
     */
    public Long domain__resolvedKey;


    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, long domainId, String username, String password) {
        this.id = id;
        this.domainId = domainId;
        this.username = username;
        this.password = password;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, and delete, update and refresh then throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Domain getDomain() {
        // Reloads only when unresolved or when domainId has changed since. Whatever load returns,
        // null included, is cached for that key.
        if (domain__resolvedKey == null
                || !domain__resolvedKey.equals(domainId)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Domain domainNew = daoSession.getDomainDao().load(domainId);
            domain = domainNew;
            domain__resolvedKey = domainId;
        }
        return domain;
    }

    public void setDomain(Domain domain) {
        // domainId has no null state, so clearing the relation is refused before any field
        // changes.
        if (domain == null) {
            throw new DaoException("To-one property 'domainId' has not-null constraint; cannot set to-one to null");
        }
        this.domain = domain;
        // Marks the relation as resolved for the new key, so getDomain returns this object without
        // a load.
        domainId = domain.getId();
        domain__resolvedKey = domainId;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
