// Stand-in for the billing application's contract autopayment bean (type only).
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

public class Autopayment
{
}
