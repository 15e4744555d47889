package quarirel.commons.utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts the loopj callbacks to two hooks, onSuccess(JSONObject) and onError(int, list). Both
 * hooks do nothing by default, so a subclass overrides the ones it needs. Each generic message
 * ends in a different digit, so the text shows which branch produced it.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler{

    /**
     * Return success message
     * @param response
     */
	public void onSuccess(JSONObject response) { }

	/**
	 * Return error message
	 * @param errno
	 * @param errmsg
	 */
	public void onError(int errno, ArrayList<String> errmsg) { }
		
	/**
	 * Request failure. Returns generic error message
	 * @param statusCode
	 * @param headers
	 * @param responseString
	 * @param throwable
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Unlike the JSON-object failure path, this passes the HTTP status code through as errno.
        ArrayList<String> listerr = new ArrayList<String>();
		listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!1");
		onError(statusCode,listerr);
	}
	
	/**
	 * Failure request of any status code
	 * @param statusCode
	 * @param headers
	 * @param throwable
	 * @param errorResponse
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        try {
            // A status of 0 with no body is treated as a lost connection and reported with errno
            // -1.
            if (errorResponse == null && statusCode == 0){
                ArrayList<String> listerr = new ArrayList<String>();
                listerr.add("Sua conexão com a internet falhou. Tente novamente mais tarde.");
                onError(-1,listerr);
            } else if (errorResponse != null && !errorResponse.isNull("result")) {
                ArrayList<String> listerr = new ArrayList<String>();				
                JSONArray jArray = errorResponse.getJSONArray("result");
                if (jArray != null) {
                    for (int i=0;i<jArray.length();i++){
                        listerr.add(jArray.get(i).toString());
                    }
                }
                onError(-1,listerr);				  
			} else {
				if (errorResponse == null || errorResponse.isNull("error")) {	
	                ArrayList<String> listerr = new ArrayList<String>();	
					listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!3");		
					onError(-1,listerr);
				} else {
	                ArrayList<String> listerr = new ArrayList<String>();										
					JSONArray jArray = errorResponse.getJSONObject("error").getJSONArray("errmsg");
					if (jArray != null) { 
						for (int i=0;i<jArray.length();i++){
							listerr.add(jArray.get(i).toString());
						}
					}
					onError(-1,listerr);
				}
			}
		} catch (JSONException e) {
            ArrayList<String> listerr = new ArrayList<String>();
            listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!4");
            onError(-1,listerr);
		}	
	}
	
	/**
	 * Failure of any kind of request
	 * @param statusCode
	 * @param headers
	 * @param throwable
	 * @param errorResponse
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        // Error bodies that are JSON arrays are not parsed. The HTTP status is passed as errno.
        ArrayList<String> listerr = new ArrayList<String>();
		listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!5");
		onError(statusCode,listerr);
	}

	/**
	 * Success response
	 * @param statusCode
	 * @param headers
	 * @param response
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		// The status is read as a string, so with Android's org.json a numeric 42 also matches
		// "42".
		try {
			String status = response.getString("status");
			// Only "42" and "-1" lead to a callback. Any other status calls neither onSuccess nor
			// onError.
			if (status.equals("42")) {
				// The sid is stored before onSuccess(response) runs. A missing "sid" throws here, so
				// onError is called and onSuccess is not.
				Api.getInstance().setSessionId(response.getString("sid"));
				onSuccess(response);
			}else if (status.equals("-1")) {	
				try {
                    ArrayList<String> listerr = new ArrayList<String>();					
					JSONArray jArray = response.getJSONObject("error").getJSONArray("errmsg");
					if (jArray != null) {
						for (int i=0;i<jArray.length();i++){
								listerr.add(jArray.get(i).toString());
						}
					}
					onError(-1,listerr);
				} catch (JSONException e) {
                    ArrayList<String> listerr = new ArrayList<String>();
                    listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!6");
                    onError(-1,listerr);
				}
			}			
		} catch (JSONException e) {
            ArrayList<String> listerr = new ArrayList<String>();
            listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde7!");
            onError(-1,listerr);
		}
	}

	/**
	 * Success response
	 * @param statusCode
	 * @param headers
	 * @param response
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // An HTTP success whose body is a JSON array is still reported to the caller as an error.
        ArrayList<String> listerr = new ArrayList<String>();
		listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!8");
		onError(-1,listerr);
	}

	/**
	 * Success response
	 * @param statusCode
	 * @param headers
	 * @param responseString
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // An HTTP success whose body is not JSON is reported as an error as well.
        ArrayList<String> listerr = new ArrayList<String>();
		listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!9");
		onError(-1,listerr);
	}
	
}
