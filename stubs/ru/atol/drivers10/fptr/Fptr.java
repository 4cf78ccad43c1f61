// Stand-in for the vendor's libfptr10 Java binding (a fiscal printer behind a native library): no device and no native code.
// It stores the settings and parameters it is given, prints every command with the parameters set for it as
// "libfptr10 stand-in: name() {param=value, ...}" on stdout, and returns success; checkDocumentClosed() reports the document closed.
// It keeps what a device keeps: the shift (opened by openShift(), closed by the close-shift report), the shift, receipt and
// document numbers, and the open receipt's total (price x quantity of each registration()); payment() gives the change
// (paid - total), queryData() the model info (type 17) or the status (type 0), runCommand() answers with the command's
// own bytes (a loopback). The setting StandInError "command,code,description" makes that command fail with that error
// code and description.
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
	private boolean shiftOpen = false;
	private long shiftNumber = 0, receiptNumber = 0, documentNumber = 0;
	/** the open receipt's total, in kopecks */
	private long receiptKopecks = 0;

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

	/** runs the command and, when it succeeds, what it does to the device's state */
	private int command(String name, Runnable effect)
	{
		int result = command(name);
		if (result == 0)
			effect.run();
		return result;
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
		return command("openShift", () -> {
			shiftOpen = true;
			shiftNumber++;
			documentNumber++;
		});
	}

	@Override
	public int openReceipt()
	{
		return command("openReceipt");
	}

	@Override
	public int registration()
	{
		final long kopecks = Math.round(getParamDouble(65632) * getParamDouble(65633) * 100);
		return command("registration", () -> receiptKopecks += kopecks);
	}

	@Override
	public int payment()
	{
		final long paid = Math.round(getParamDouble(65565) * 100);
		return command("payment", () -> results.put(65567, (paid - receiptKopecks) / 100.0));
	}

	@Override
	public int closeReceipt()
	{
		return command("closeReceipt", () -> {
			receiptNumber++;
			documentNumber++;
			receiptKopecks = 0;
		});
	}

	@Override
	public int cancelReceipt()
	{
		return command("cancelReceipt", () -> {
			documentNumber++;
			receiptKopecks = 0;
		});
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
		// report type 0: close the shift
		final boolean closeShift = getParamInt(65546) == 0;
		return command("report", () -> {
			if (closeShift)
				shiftOpen = false;
			documentNumber++;
		});
	}

	@Override
	public int queryData()
	{
		final long type = getParamInt(65587);
		return command("queryData", () -> {
			results.put(65544, 1L);
			results.put(65603, "libfptr10 stand-in");
			results.put(65604, version());
			if (type == 0)
			{
				results.put(65592, shiftOpen ? 1L : 0L);
				results.put(65597, receiptNumber);
				results.put(65598, documentNumber);
				results.put(65599, shiftNumber);
				results.put(65600, receiptKopecks / 100.0);
				results.put(65590, new Date());
				results.put(65559, "00000000000001");
				results.put(65594, true);
			}
		});
	}

	@Override
	public int runCommand()
	{
		final byte[] input = getParamByteArray(65557);
		return command("runCommand", () -> results.put(65558, input));
	}

	@Override
	public int continuePrint()
	{
		return command("continuePrint");
	}
}
