// Stand-in for the billing application's contract phone parameter item (phone and comment).
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

public class PhoneParamItem
{
	private final String phone;
	private final String comment;

	public PhoneParamItem( String phone, String comment )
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
