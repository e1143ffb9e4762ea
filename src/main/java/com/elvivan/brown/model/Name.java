/*
 * A serializable, Gson-mapped person name split into family, middle and given parts. toString
 * joins the non-null parts as given, middle, family with single spaces, hashCode is derived from
 * that string, and equals compares the three parts through a null-safe helper.
 */
package com.elvivan.brown.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Name implements Serializable {
	private static final long serialVersionUID = 7914321748577882145L;

	@SerializedName("familyName")
	private String fFamilyName;

	@SerializedName("middleName")
	private String fMiddleName;

	@SerializedName("givenName")
	private String fGivenName;

	public Name() {
	}

	public Name(String familyName, String middleName, String givenName) {
		fFamilyName = familyName;
		fMiddleName = middleName;
		fGivenName = givenName;
	}

	/**
	 * The whole display name goes into the family part, so toString returns it unchanged.
	 */
	public Name(String displayName) {
		fFamilyName = displayName;
	}

	public String getFamilyName() {
		return fFamilyName;
	}

	public void setFamilyName(String familyName) {
		fFamilyName = familyName;
	}

	public String getMiddleName() {
		return fMiddleName;
	}

	public void setMiddleName(String middlename) {
		fMiddleName = middlename;
	}

	public String getGivenName() {
		return fGivenName;
	}

	public void setGivenName(String givenName) {
		fGivenName = givenName;
	}

	/**
	 * Equal names give the same string and hash; different splits such as given "A B" versus given
	 * "A" with family "B" also share a hash but are not equal.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean bReturn = false;

		if (obj instanceof Name == false) {
			bReturn = false;

		} else {
			Name n = (Name) obj;
			bReturn = (equals(fGivenName, n.fGivenName) && equals(fMiddleName, n.fMiddleName) && equals(fFamilyName, n.fFamilyName));
		}

		return bReturn;
	}

	/**
	 * Null-safe comparison: two nulls are equal, and a null never equals a non-null.
	 */
	public static boolean equals(Object first, Object second) {
		boolean bReturn = false;

		if (first == null) {
			bReturn = (second == null);

		} else {
			bReturn = first.equals(second);
		}
		return bReturn;
	}


	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (fGivenName != null) {
			sb.append(fGivenName);
		}

		if (fMiddleName != null) {
			if (sb.length() > 0) {
				sb.append(" ");
			}

			sb.append(fMiddleName);
		}

		if (fFamilyName != null) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(fFamilyName);
		}

		return sb.toString();
	}
}
