/*
 * Holds the state of one session as a plain bean. It keeps creation, modification and expiry
 * dates, the session credentials and the login credentials. Each value sits in a public field that
 * its getter and setter read and write directly, with no checks.
 */
package com.fenrovex.cusa.meapmobile.android.client.session;

import java.util.Date;

public class Session
{
   public Date createdOn;

   public SessionCredentials credentials;

   /**
    * Nothing in this class compares expiresOn with the current time.
    */
   public Date expiresOn;

   public LoginCredentials loginCredentials;

   public Date modifiedOn;

   /**
    * Create a Session.
    */
   public Session()
   {
   }   
   
   public Date getCreatedOn()
   {
      return this.createdOn;
   }

   public SessionCredentials getCredentials()
   {
      return this.credentials;
   }

   public Date getExpiresOn()
   {
      return this.expiresOn;
   }

   public LoginCredentials getLoginCredentials()
   {
      return this.loginCredentials;
   }

   public Date getModifiedOn()
   {
      return this.modifiedOn;
   }

   /**
    * Stores the caller's Date object itself, so later changes to that Date also show through
    * getCreatedOn; the other Date setters behave the same way.
    */
   public void setCreatedOn(Date createdOn)
   {
      this.createdOn = createdOn;
   }

   public void setCredentials(SessionCredentials credentials)
   {
      this.credentials = credentials;
   }

   public void setExpiresOn(Date expiresOn)
   {
      this.expiresOn = expiresOn;
   }

   public void setLoginCredentials(LoginCredentials loginCredentials)
   {
      this.loginCredentials = loginCredentials;
   }

   public void setModifiedOn(Date modifiedOn)
   {
      this.modifiedOn = modifiedOn;
   }
}
