/*
 * Tests PhoneUtils on contract phone values and entity phone attributes with a comma-separated
 * mask list. In the expected results X takes the next digit, other mask characters are copied, the
 * mask with the longest matching prefix wins, and numbers matching no mask come back as they are.
 */
package ru.seltevo.bgbilling.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

public class PhoneUtilsTest
{
	/**
	 * Fixed digits form each mask's prefix: 8383 for the first, 8 for the second, 7 for the third,
	 * so 8383 numbers take the first mask.
	 */
	private static final String FORMAT = "8 (383) XXX-XX-XX,8 (XXX) XXX-XX-XX,+7 (XXX) XXX-XX-XX";

	/** The format with the longest matching prefix wins; comments follow in brackets. */
	@Test
	public void phonesAreFormattedByLongestPrefix()
	{
		PhoneParamValue value = new PhoneParamValue( new PhoneParamItem( "83831234567", "дом" ),
			new PhoneParamItem( " 84951234567", "" ), new PhoneParamItem( "74951234567", null ) );
		// The leading space of the second number is ignored, an empty or null comment adds no
		// brackets, and entries are joined with "; ".
		assertEquals( "8 (383) 123-45-67[дом]; 8 (495) 123-45-67; +7 (495) 123-45-67", PhoneUtils.getPhones( value, FORMAT ) );

		EntityAttrPhone attr = new EntityAttrPhone();
		attr.getContactList().add( new EntityAttrPhone.PhoneContact( "838312345", "раб" ) );
		// A number shorter than its mask stops after its last digit, dropping the rest of the
		// mask.
		assertEquals( "8 (383) 123-45[раб]", PhoneUtils.getPhones( attr, FORMAT ) );
	}

	@Test
	public void phoneWithoutMatchingFormatIsKept()
	{
		// "12345" fits no prefix, so it comes back unchanged.
		assertEquals( "12345", PhoneUtils.phoneToFormat( FORMAT, "12345" ) );
		// An empty format also leaves the number unchanged.
		assertEquals( "83831234567", PhoneUtils.phoneToFormat( "", "83831234567" ) );
		// digits left after the format is used up are appended
		assertEquals( "(123) 4567", PhoneUtils.phoneToFormat( "(1XX) XXX", "1234567" ) );
		// A value with no phones gives an empty string.
		assertEquals( "", PhoneUtils.getPhones( new PhoneParamValue(), FORMAT ) );
	}
}
