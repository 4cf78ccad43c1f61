package ru.seltevo.common.groovy;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;

/**
 * Метакласс, передающий все вызовы исходному метаклассу; наследники переопределяют нужные методы.
 */
public class MetaClassDelegate extends DelegatingMetaClass
{
	public MetaClassDelegate( MetaClass delegate )
	{
		super( delegate );
	}
}
