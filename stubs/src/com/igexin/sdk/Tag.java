/*
 * Stand-in for the Getui push SDK's tag (com.igexin.sdk.Tag); only the members the app calls.
 */
package com.igexin.sdk;

public class Tag {

	private String m_name;

	public void setName(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}
}
