package com.fenrovex.cusa.meapmobile.android.client.session;

/**
 * The user login part of a Session. Nothing in the app sets or reads its contents, so it carries
 * no fields; Gson leaves it out of a posted Session when it is null.
 */
public class LoginCredentials
{
}
