// Stand-in for the vendor's libfptr10 Java binding (a fiscal printer behind a native library): no device and no native code.
// It stores the settings and parameters it is given, prints every command with the parameters set for it as
// "libfptr10 stand-in: name() {param=value, ...}" on stdout, and returns success; checkDocumentClosed() reports the document closed.
// The setting StandInError "command,code,description" makes that command fail with that error code and description.
package ru.atol.drivers10.fptr;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Fptr implements IFptr
{
	private final Map<String, String> settings = new TreeMap<>();
	private final Map<Integer, Object> params = new TreeMap<>();
	private final Map<Integer, Object> results = new TreeMap<>();
	private int errorCode = 0;
	private String errorDescription = "Ошибок нет";

	@Override
	public String version()
	{
		return "stand-in";
	}

	@Override
	public void destroy()
	{
		command("destroy");
	}

	@Override
	public int setSingleSetting(String key, String value)
	{
		settings.put(key, value);
		return 0;
	}

	@Override
	public int applySingleSettings()
	{
		System.out.println("libfptr10 stand-in: applySingleSettings() " + settings);
		return 0;
	}

	@Override
	public String getSettings()
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : settings.entrySet())
			sb.append(sb.length() > 1 ? "," : "").append("\n    \"").append(e.getKey()).append("\" : \"").append(e.getValue()).append('"');
		return sb.append("\n}").toString();
	}

	@Override
	public int errorCode()
	{
		return errorCode;
	}

	@Override
	public String errorDescription()
	{
		return errorDescription;
	}

	@Override
	public void setParam(int param, long value)
	{
		params.put(param, value);
	}

	@Override
	public void setParam(int param, double value)
	{
		params.put(param, value);
	}

	@Override
	public void setParam(int param, boolean value)
	{
		params.put(param, value);
	}

	@Override
	public void setParam(int param, String value)
	{
		params.put(param, value);
	}

	@Override
	public void setParam(int param, byte[] value)
	{
		params.put(param, value);
	}

	@Override
	public long getParamInt(int param)
	{
		Object v = get(param);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	@Override
	public double getParamDouble(int param)
	{
		Object v = get(param);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	@Override
	public boolean getParamBool(int param)
	{
		return Boolean.TRUE.equals(get(param));
	}

	@Override
	public String getParamString(int param)
	{
		Object v = get(param);
		return v instanceof String ? (String) v : null;
	}

	@Override
	public Date getParamDateTime(int param)
	{
		Object v = get(param);
		return v instanceof Date ? (Date) v : null;
	}

	@Override
	public byte[] getParamByteArray(int param)
	{
		Object v = get(param);
		return v instanceof byte[] ? (byte[]) v : null;
	}

	/** a result of the last command, else a parameter set since */
	private Object get(int param)
	{
		return results.containsKey(param) ? results.get(param) : params.get(param);
	}

	/** prints the command with its parameters, forgets them, and fails if the StandInError setting names it */
	private int command(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, Object> e : params.entrySet())
		{
			sb.append(sb.length() > 0 ? ", " : "").append(e.getKey()).append('=');
			if (e.getValue() instanceof byte[])
				for (byte b : (byte[]) e.getValue())
					sb.append(String.format("%02X", b));
			else
				sb.append(e.getValue());
		}
		System.out.println("libfptr10 stand-in: " + name + "() {" + sb + "}");
		params.clear();
		results.clear();
		String[] error = settings.getOrDefault("StandInError", "").split(",", 3);
		if (error.length == 3 && error[0].equals(name))
		{
			errorCode = Integer.parseInt(error[1]);
			errorDescription = error[2];
			return -1;
		}
		errorCode = 0;
		errorDescription = "Ошибок нет";
		return 0;
	}

	@Override
	public int open()
	{
		return command("open");
	}

	@Override
	public int close()
	{
		return command("close");
	}

	@Override
	public int operatorLogin()
	{
		return command("operatorLogin");
	}

	@Override
	public int openShift()
	{
		return command("openShift");
	}

	@Override
	public int openReceipt()
	{
		return command("openReceipt");
	}

	@Override
	public int registration()
	{
		return command("registration");
	}

	@Override
	public int payment()
	{
		return command("payment");
	}

	@Override
	public int closeReceipt()
	{
		return command("closeReceipt");
	}

	@Override
	public int cancelReceipt()
	{
		return command("cancelReceipt");
	}

	@Override
	public int checkDocumentClosed()
	{
		int result = command("checkDocumentClosed");
		results.put(65644, true);
		return result;
	}

	@Override
	public int printText()
	{
		return command("printText");
	}

	@Override
	public int cut()
	{
		return command("cut");
	}

	@Override
	public int beep()
	{
		return command("beep");
	}

	@Override
	public int report()
	{
		return command("report");
	}

	@Override
	public int queryData()
	{
		return command("queryData");
	}

	@Override
	public int runCommand()
	{
		return command("runCommand");
	}

	@Override
	public int continuePrint()
	{
		return command("continuePrint");
	}
}
