/*
 * Pairs an auth token with a session password. The pair is built either from a stored device
 * record through getDeviceCredentials or from random numbers through getRandomCredentials, and
 * both factories go through the two-argument constructor.
 */
package com.fenrovex.cusa.meapmobile.android.client.session;

import app.util.StringUtils;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

import java.security.SecureRandom;

public class SessionCredentials
{
   public String authToken;

   public String sessionPassword;

   /**
    * Create a SessionCredentials.
    */
   public SessionCredentials()
   {
   }   
   
   /**
    * Stores both values as given, with no null or format check.
    */
   public SessionCredentials(String authToken, String sessionPassword)
   {
      this.authToken = authToken;
      this.sessionPassword = sessionPassword;
   }
   
   /**
    * Copies the device's token and password as they are, so a null on the device stays null here;
    * a null device throws NullPointerException.
    */
   public static SessionCredentials getDeviceCredentials(CanonDevice device)
   {
      return new SessionCredentials(device.getAuthToken(), device.getPassword());
   }
   
   /**
    * Each value comes from its own SecureRandom long, so the token and the password are drawn
    * independently and may be negative.
    */
   public static SessionCredentials getRandomCredentials()
   {
      // Each value is built by appending a random long to a builder from StringUtils.startBuilder,
      // so it carries that long's decimal digits.
      return new SessionCredentials(StringUtils.startBuilder("")
            .append(new SecureRandom().nextLong())
            .toString(),
            StringUtils.startBuilder("")
               .append(new SecureRandom().nextLong())
               .toString());
   }
   
   public String getAuthToken() 
   {
      return this.authToken;
   }

   public String getSessionPassword() 
   {
      return this.sessionPassword;
   }

   public void setAuthToken(String authToken) 
   {
      this.authToken = authToken;
   }

   public void setSessionPassword(String sessionPassword) 
   {
      this.sessionPassword = sessionPassword;
   }
}
