// Stand-in for the billing application's contract phone parameter value (a list of phone items).
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.List;

public class PhoneParamValue
{
	private final List<PhoneParamItem> items = new ArrayList<PhoneParamItem>();

	public PhoneParamValue( PhoneParamItem... items )
	{
		for( PhoneParamItem item : items )
			this.items.add( item );
	}

	public int size()
	{
		return items.size();
	}

	public PhoneParamItem getPhoneItem( int index )
	{
		return items.get( index );
	}
}
