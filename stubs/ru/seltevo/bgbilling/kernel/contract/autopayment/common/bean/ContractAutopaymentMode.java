// Stand-in for the billing application's contract autopayment modes (types only).
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

public class ContractAutopaymentMode
{
	public static class ContractAutopaymentModeAuto
		extends ContractAutopaymentMode
	{
	}

	public static class ContractAutopaymentModePeriodic
		extends ContractAutopaymentMode
	{
	}
}
