/*
 * Turns a permissions JSON object into a Right bean of read, write and accept flags. All eight
 * section keys are handled the same way. When a section is present, its nested read and write (or
 * accept) values are parsed with false as the default. When it is absent, its flags are set to
 * false.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Right;
import quarirel.commons.utils.MyFunctions;

import org.json.JSONObject;

public class RightModel {

	public static Right GetObjectJson(JSONObject jsonObject) {
		Right bean = new Right();

		try {
					
			// A section that is present but not a JSON object makes getJSONObject throw; the catch
			// then leaves this section and every later one as the new Right holds them.
			if (jsonObject.has("panel")) {				
				// panel carries accept in place of write.
				bean.panel_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("panel"), "read", false);
				bean.panel_accept = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("panel"), "accept", false);
			}
			else {
				bean.panel_read = false;
				bean.panel_accept = false;
			}
			
			if (jsonObject.has("my_preferences")) {				
				bean.my_preferences_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_preferences"), "read", false);
				bean.my_preferences_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_preferences"), "write", false);
			}
			else {
				bean.my_preferences_read = false;
				bean.my_preferences_write = false;
			}
			
			if (jsonObject.has("freights")) {				
				// freights carries only a read flag.
				bean.freights_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("freights"), "read", false);
			}
			else {
				bean.freights_read = false;
			}
			
			if (jsonObject.has("my_drivers")) {				
				bean.my_drivers_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_drivers"), "read", false);
				bean.my_drivers_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_drivers"), "write", false);
			}
			else {
				bean.my_drivers_read = false;
				bean.my_drivers_write = false;
			}
			
			if (jsonObject.has("my_trucks")) {				
				bean.my_trucks_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_trucks"), "read", false);
				bean.my_trucks_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_trucks"), "write", false);
			}
			else {
				bean.my_trucks_read = false;
				bean.my_trucks_write = false;
			}
			
			if (jsonObject.has("my_profile")) {				
				bean.my_profile_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_profile"), "read", false);
				bean.my_profile_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my_profile"), "write", false);
			}
			else {
				bean.my_profile_read = false;
				bean.my_profile_write = false;
			}
			
			
			if (jsonObject.has("my")) {				
				bean.my_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my"), "read", false);
				bean.my_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("my"), "write", false);
			}
			else {
				bean.my_read = false;
				bean.my_write = false;
			}
			
			// cc is the last section read; keys outside these eight are ignored.
			if (jsonObject.has("cc")) {				
				bean.cc_read = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("cc"), "read", false);
				bean.cc_write = MyFunctions.parseIsTrueJsonObject(jsonObject.getJSONObject("cc"), "write", false);
			}
			else {
				bean.cc_read = false;				
				bean.cc_write = false;
			}
			
		} catch (Exception ex) {
			Log.e("RightModel", ex.getMessage());
		}

		return bean;
	}
	
}
