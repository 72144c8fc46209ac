/*
 * Account-level workspace record with its list of applications, sortable by account title.
 */
package com.garlalix.defaultapp.dto;

import java.util.ArrayList;

public class WorkspaceDTO implements Comparable<WorkspaceDTO> {
	public String account_id;
	public String account_title;
	public String user_id;
	public String useraccount_id;

	public ArrayList<WorkspaceApps> applications;
	

	@Override
	public int compareTo(WorkspaceDTO another) {
		// Ordering ignores case, so "Acme" and "acme" compare as 0; a null account_title on either
		// side throws NullPointerException.
		return account_title.compareToIgnoreCase(another.account_title);
	}
}
