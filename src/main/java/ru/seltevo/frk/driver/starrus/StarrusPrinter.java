/*
 * Drives a printer device over an HTTP JSON interface. Each public command builds one Request
 * carrying the configured password and hands it to sendBatch. sendBatch wraps the requests into
 * one JSON batch with a fresh RequestId, posts it to the Batch endpoint through postJson, and maps
 * the replies by command name. Between _startBatch and _doBatch, sendBatch only appends requests
 * to the shared pendingBatch list and returns null, so commands are queued and later sent together
 * in one post. A non-zero device error code becomes PrinterStarrusException, while transport and
 * parsing problems become PrinterConnectException.
 */
package ru.seltevo.frk.driver.starrus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.seltevo.frk.server.PrinterConnectException;

public class StarrusPrinter {

    private static Logger log = Logger.getLogger(Driver.class);

    private  String host;
    private  int port;
    /**
     * Sent as the Password field of every command request; postJson masks this field in the debug
     * log.
     */
    private  long password;

    public StarrusPrinter(String host, int port, long password) {
		super();
		this.host = host;
		this.port = port;
		this.password = password;
	}


    /**
     * One command in a batch. path is the short command name that apiPath expands, extras are
     * copied as top-level fields beside Path, and request becomes the nested Request object.
     * extras may be null, but request is iterated unconditionally by sendBatch.
     */
    private static class Request {
    	String path;
    	Map<String, Object> extras;
		Map<String, Object> request;
		public Request(String path, Map<String, Object> request) {
			super();
			this.path = path;
			this.request = request;
		}
		public Request(String path, Map<String, Object> extras, Map<String, Object> request) {
			super();
			this.path = path;
			this.extras = extras;
			this.request = request;
		}
    	
    }

    /**
     * Reply to one command, keyed by the last segment of its Path; response is null when the
     * device reply has no Response object.
     */
    private static class Response {
    	String requestPath;
    	JSONObject response;
		public Response(String requestPath, JSONObject response) {
			super();
			this.requestPath = requestPath;
			this.response = response;
		}
    }

    /**
     * A random UUID is used for each batch, so each post carries its own RequestId.
     */
    private String newRequestId() {
    	return UUID.randomUUID().toString();
    }

    private static String apiPath(String shortName) {
    	return String.format("/fr/api/v2/%s", shortName);
    }

    /**
     * Splits on slashes and keeps the final piece, so "/fr/api/v2/OpenTurn" gives "OpenTurn", the
     * same name the command was created with.
     */
    private static String lastPathSegment(String fullPath)
    {
    	String[] parts = fullPath.split("/");
    	return parts[parts.length - 1];
    }

    /**
     * Builds the plain-HTTP endpoint URL for a command name; sendBatch always uses "Batch", and
     * pureCmd uses whatever name it is given.
     */
    private String buildUrl(String lastPathSegment) {
    	return String.format("http://%s:%s/fr/api/v2/%s", host, port, lastPathSegment);
    }



    /**
     * Returns null while a batch is being collected; otherwise it posts and returns the replies
     * keyed by command name, so two requests with the same name leave only the later reply in the
     * map.
     */
    @SuppressWarnings("rawtypes")
	private Map<String, Response> sendBatch(List<Request> requests) throws PrinterConnectException, PrinterStarrusException {
    	// while a batch is open, requests are only collected
    	if (pendingBatch != null) {
    		pendingBatch.addAll(requests);
    		return null;
    	}
    	else {
        	StringBuilder sb;
			JSONArray jsonRequests = new JSONArray();
			for (Request req : requests) {
				JSONObject jsonRequest = new JSONObject();

				// The extras go at the same level as Path, outside the nested Request object built
				// below.
				jsonRequest.put("Path", apiPath(req.path));
				if (req.extras != null) {
					for (Map.Entry me : req.extras.entrySet()) {
						jsonRequest.put((String)me.getKey(), me.getValue());
					}				
				}

				JSONObject jsonRequest2 = new JSONObject();
				for (Map.Entry me: req.request.entrySet()) {
					jsonRequest2.put((String)me.getKey(), me.getValue());
				}
				jsonRequest.put("Request", jsonRequest2);

				jsonRequests.put(jsonRequest);
			}

			JSONObject br = new JSONObject();
			br.put("RequestId", newRequestId());
			br.put("Requests", jsonRequests);

			// The whole batch is serialized compactly (indent 0) and sent in a single HTTP call.
			String responseString = postJson(buildUrl("Batch"), br.toString(0));

			String errorMessages = null;

			int error = -1;
			JSONArray responses = null;
			try {
				Object val = new JSONTokener(responseString).nextValue();
				JSONObject jsonResponse = (JSONObject) val;

				error = jsonResponse.getInt("Error");
				responses = jsonResponse.getJSONArray("Responses");
				// The messages are joined as "(first)(second)" so they can travel in the exception
				// text.
				if (jsonResponse.has("ErrorMessages")) {
					sb = new StringBuilder();
					JSONArray errorMessages2 = jsonResponse.getJSONArray("ErrorMessages");
					for (Object s : errorMessages2)
						sb.append("(").append(s).append(")");
					errorMessages = sb.toString();
				}


			}
			catch (JSONException e)
			{
				// A missing Error or Responses key lands here, whereas a reply that is not a JSON
				// object fails the cast with ClassCastException and is reported by the next
				// handler.
				throw new PrinterConnectException("strange json-response (" + responseString + ")", e);
			}
			catch (Exception e)
			{
				throw new PrinterConnectException("error parse json-response (" + responseString + ")", e);
			}

			// A non-zero Error throws before any Responses entry is read.
			if (error != 0) {
				throw new PrinterStarrusException(error, errorMessages);
			}
			else {
				Map<String, Response> responsesMap = new HashMap<String, Response>();
				try {
					for (Object r : responses) {
						JSONObject response = (JSONObject)r;
						String path = lastPathSegment(response.getString("Path"));
						// Entries without a Response object still get a map entry with null
						// content, which LongDeviceStatus checks.
						JSONObject jsonResponse = response.has("Response") ? (JSONObject)response.getJSONObject("Response") : null;
						responsesMap.put(path, new Response(path, jsonResponse));
					}
					return responsesMap;
				} catch (Exception e) {
					throw new PrinterConnectException("error parse json-response, \"Responses\" array (" + responseString + ")", e);
				}
			}
    	}
    }

    /**
     * Posts UTF-8 JSON and returns the body only for HTTP 200. Any other status or I/O failure
     * becomes PrinterConnectException naming the URL, and the finally block disconnects in every
     * case.
     */
    private static String postJson(String url, String jsonData) throws PrinterConnectException {
		HttpURLConnection urlConnection = null;
		try {
			StringBuilder sb = new StringBuilder();
			// The timestamps t1 to t5 bracket connection setup, writing, waiting for the status
			// and reading the body; their differences go to the debug log.
			long t1 = System.currentTimeMillis();

			URL url_ = new URL(url);
			urlConnection = (HttpURLConnection) url_.openConnection();

			urlConnection.setRequestMethod("POST");

			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			if (log.isDebugEnabled()) {
				// the device password is masked in the log
				log.debug("->" + jsonData.replaceAll("(\"Password\"\\s*:\\s*)[^,}]+", "$1***"));
			}
			long t2 = System.currentTimeMillis();
			OutputStream os = urlConnection.getOutputStream();
			os.write(jsonData.getBytes(StandardCharsets.UTF_8));
			os.close();
			long t3 = System.currentTimeMillis();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				long t4 = System.currentTimeMillis();

				InputStreamReader is = null;
				is = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");

				int c;

				// Reads one decoded char at a time until end of stream.
				while ((c = is.read()) != -1) {
					sb.append((char)c);
				}
				is.close();
				long t5 = System.currentTimeMillis();
				long deltaT1 = t2-t1;
				long deltaT2 = t3-t2;
				long deltaT3 = t4-t3;
				long deltaT4 = t5-t4;

				String responseString = sb.toString();
				if (log.isDebugEnabled()) {
					log.debug("<-" + sb.toString()+ "\nconnect: " + deltaT1 + "ms, write: " + deltaT2  + "ms, wait: " + deltaT3 + "ms, read: " + deltaT4 + "ms");
				}

				return responseString;
	
			}
			else {
				throw new PrinterConnectException("HTTP response code \"" + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage() + "\", not \"200 OK\" (" + url + ")");
			}

		} catch (IOException e) {
			throw new PrinterConnectException("error printer connect or data transfer (" + url + ")", e);
		}
		finally
		{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}



    
    
    
    //////////// short-way, short-return-value commands
    public DeviceStatus LongDeviceStatus() throws PrinterConnectException, PrinterStarrusException {
    	
		Map<String, Response> resp = sendBatch(new ArrayList<Request>() {{ 
			add(new Request("LongDeviceStatus", new HashMap<String, Object>() {{ put("Password", password); }		}));
		}});
		// Inside a batch the request is only queued and no reply exists yet, so the null map is
		// turned into a runtime error.
		if (resp == null)
			throw new RuntimeException("LongDeviceStatus inside _startBatch");
		JSONObject resp0 = resp.get("LongDeviceStatus").response;
		if (resp0 == null)
			throw new PrinterConnectException("no \"Response\" in LongDeviceStatus json-response");
		
		JSONObject json = resp0.getJSONObject("Status");
    	DeviceStatus ds = new DeviceStatus();
    	ds.load(json);
    	return ds;
    }


	/**
	 * The year field is offset by 2000. LocalDate.of throws DateTimeException if a field is out of
	 * range, and a missing key throws JSONException.
	 */
	public static LocalDate parseDate(JSONObject date) {
		return LocalDate.of(
			date.getInt("Year") + 2000, 
			date.getInt("Month"), 
			date.getInt("Day"));
	}

	private static LocalTime parseTime(JSONObject time) {
		return LocalTime.of(
			time.getInt("Hour"), 
			time.getInt("Minute"), 
			time.getInt("Second"));    	
	}

	public static LocalDateTime parseDateTime(JSONObject date, JSONObject time) {
		return LocalDateTime.of(parseDate(date), parseTime(time));
	}

	/**
	 * Expects an object holding Date and Time sub-objects in the shapes that parseDate and
	 * parseTime read.
	 */
	public static LocalDateTime parseDateTime(JSONObject dateTime) {
		return parseDateTime(
				dateTime.getJSONObject("Date"), 
				dateTime.getJSONObject("Time"));
	}

    public void OpenTurn() throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() { { 
			add(new Request("OpenTurn", new HashMap<String, Object>() {{ put("Password", password); }}));
    	}});
    }

    /**
     * Same request as OpenTurn plus a top-level SkipWhenModeNotIn extra listing 0 and 4, placed
     * beside Path rather than inside Request.
     */
    public void OpenTurnIfNeed() throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() { { 
			add(new Request("OpenTurn", 
					new HashMap<String, Object>() {{ put("SkipWhenModeNotIn", new int[] { 0, 4}); }},	
					new HashMap<String, Object>() {{ put("Password", password); }}));
    	}});
    }
    



    /**
     * Non-null only between _startBatch and _doBatch; while it is set, sendBatch appends every
     * command here instead of posting.
     */
    private List<Request> pendingBatch = null;
    
    /**
     * Calling this twice without an intervening _doBatch throws, so batches never nest.
     */
    public void _startBatch() {
    	if (pendingBatch != null)
    		throw new RuntimeException("diplicate _startBatch");
    	pendingBatch = new ArrayList<Request>();
    }


    
    public Map<String, Response> _doBatch() throws PrinterStarrusException, PrinterConnectException {
    	if (pendingBatch == null)
    		throw new RuntimeException("no _startBatch");
    	// The list is detached before sending so that sendBatch posts it instead of appending to
    	// it; the batch is therefore closed even if the post throws.
    	List<Request> reqList = pendingBatch;
    	pendingBatch = null;
    	return sendBatch(reqList);
    }
    
    
 
    
    /**
     * Font is always sent as 1.
     */
    public void PrintString(final String text) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("PrintString", new HashMap<String, Object>() {{ put("Password", password); put("Text", text); put("Font", 1);	}}));
    	}});
    }

    public void CutPaper(final boolean fullCut) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("CutPaper", new HashMap<String, Object>() {{ put("Password", password); put("FullCut", fullCut);	}}));
    	}});
    }

    
   
    public void CloseTurn() throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("CloseTurn", new HashMap<String, Object>() {{ put("Password", password); }}));
    	}});
    }

    public void IntermediateTurnReport() throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("IntermediateTurnReport", new HashMap<String, Object>() {{ put("Password", password); }}));
    	}});
    }

    public void PrintLastSavedDocument() throws PrinterStarrusException, PrinterConnectException {
        	sendBatch(new ArrayList<Request>() {{ 
    			add(new Request("PrintLastSavedDocument", new HashMap<String, Object>() {{ put("Password", password); }	}));
        	}});
    }
    
    public void IdentDevice(final boolean on) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("IdentDevice", new HashMap<String, Object>() {{ put("Password", password); put("On", on); }}));
    	}});
    }

    
    /**
     * Takes "Name;json", splitting only at the first semicolon so the JSON may contain more of
     * them, posts the JSON unchanged to that command's endpoint and returns the raw reply. Without
     * a semicolon nothing is sent and the format hint is returned. This path bypasses batching and
     * the Error check.
     */
    public String pureCmd(String cmd) throws PrinterConnectException {
    	String[] ss = cmd.split(";", 2);
    	if (ss.length != 2)
    		return "Command;json";
    	String lastPathSegment = ss[0];
    	String data = ss[1];
    	return postJson(buildUrl(lastPathSegment), data);
    }

    public void CancelDocument() throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("CancelDocument", new HashMap<String, Object>() {{ put("Password", password); }	}));
    	}});
    }

    
    public void OpenDocument(final int documentType) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("OpenDocument", new HashMap<String, Object>() {{ put("Password", password); put("DocumentType", documentType); }}));
    	}});
    }
    
    public void AddPhoneOrEmailOfCustomer(final String value) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("AddPhoneOrEmailOfCustomer", new HashMap<String, Object>() {{ put("Password", password); put("Value", value); }	}));
    	}});
    }
        
    /**
     * Passing -1 for payAttribute, lineAttribute or taxId leaves that field out of the request,
     * and any other value is sent as given.
     */
    public void AddLineToDocument(final int documentType, final int qty, final long price, final int payAttribute, final int lineAttribute, final int taxId, final String description) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("AddLineToDocument", new HashMap<String, Object>() {{ 
					put("Password", password); 
					put("DocumentType", documentType);
					put("Qty", qty);
					put("Price", price);
					if (payAttribute != -1)
						put("PayAttribute", payAttribute);
					if (lineAttribute != -1)
						put("LineAttribute", lineAttribute);
					if (taxId != -1)
						put("TaxId", taxId);
					put("Description", description);
			}	}));
    	}});
    }

    // payments
	public void CloseDocument(final long cash, final long nonCash1, final long nonCash2, final long nonCash3) throws PrinterStarrusException, PrinterConnectException {
    	// Cash is a single amount, while the three non-cash amounts are sent as the NonCash array
    	// in argument order.
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("CloseDocument", new HashMap<String, Object>() {{ put("Password", password); put("Cash", cash); put("NonCash", new long[] {nonCash1, nonCash2, nonCash3}); }}));
    	}});
    }

    public void AddPostText(final String value) throws PrinterStarrusException, PrinterConnectException {
    	sendBatch(new ArrayList<Request>() {{ 
			add(new Request("AddPostText", new HashMap<String, Object>() {{ put("Password", password); put("Value", value); }}));
    	}});
    }
}
