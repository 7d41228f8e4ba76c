package com.briteria.data;

/**
 * The blog user's details as the server reports them.
 */
public class UserInfo {

	public String id;
	public String nickname;
	public String url;
	public String email;
	public String firstName;
	public String lastName;

	public void setId(String id) {
		this.id = id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
}
