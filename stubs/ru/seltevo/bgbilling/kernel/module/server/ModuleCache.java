// Stand-in for the billing server's cache of installed modules: no modules are installed here.
package ru.seltevo.bgbilling.kernel.module.server;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;

public class ModuleCache
{
	private static final ModuleCache instance = new ModuleCache();

	public static ModuleCache getInstance()
	{
		return instance;
	}

	public List<BGInstalledModule> getInstalledModulesList()
	{
		return new ArrayList<BGInstalledModule>();
	}
}
