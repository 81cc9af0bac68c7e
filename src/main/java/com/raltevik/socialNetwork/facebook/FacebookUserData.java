/*
 * Plain field holder filled by FacebookAdapter and handed to native callbacks.
 */
package com.raltevik.socialNetwork.facebook;

public class FacebookUserData
{
	String id;
	String link;
	String firstName;
	String lastName;
	String pictureUrl;
	String gender;
	String birthday;
	String locale;
	boolean installed;
}
