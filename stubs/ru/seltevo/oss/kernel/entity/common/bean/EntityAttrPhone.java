// Stand-in for the billing application's entity phone attribute (a list of phone contacts).
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

public class EntityAttrPhone
{
	private final List<PhoneContact> contactList = new ArrayList<PhoneContact>();

	public List<PhoneContact> getContactList()
	{
		return contactList;
	}

	/**
	 * Keeps the digits only: "+7 (XXX) 12-34" gives "71234".
	 */
	public static String phoneUnformatted( String phone )
	{
		return phone.replaceAll( "\\D", "" );
	}

	public static class PhoneContact
	{
		private final String phone;
		private final String comment;

		public PhoneContact( String phone, String comment )
		{
			this.phone = phone;
			this.comment = comment;
		}

		public String getPhone()
		{
			return phone;
		}

		public String getComment()
		{
			return comment;
		}
	}
}
