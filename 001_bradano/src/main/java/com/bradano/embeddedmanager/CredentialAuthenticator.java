/*
 * Gives JavaMail the user name and password passed to the constructor whenever a mail session asks
 * for authentication, building a new PasswordAuthentication each time.
 */
package com.bradano.embeddedmanager;

final class CredentialAuthenticator extends javax.mail.Authenticator
{
   private String  username = null;
   private String password = null;

   CredentialAuthenticator( String user, String pass )
   {
      username = user;
      password = pass;
   }
   
   public final javax.mail.PasswordAuthentication getPasswordAuthentication()
   {
      return new javax.mail.PasswordAuthentication( username, password );
   }
   
}
