/*
 * Holds two note tasks: GetNotesListTask loads a client's notes grouped by year, and SaveNoteTask
 * posts to update/action/v2 and reports only success or failure. Both build their request from the
 * bundle through TaskId, run it on the CustomHttpClient client and, on HTTP 200, wrap the outcome
 * in a SimpleResult bundle. Notes are flattened into a Client.UpdateNotes that also records the
 * client id and year taken from the request bundle. Non-200 replies are logged and, like
 * exceptions, turned into AgentTask's error results.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.NullParcelable;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;
import com.jalvivex.framework.task.Task;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no members of its own and only namespaces the two task classes.
 */
public class NoteTask {

	public static final class GetNotesListTask extends AgentTask {

		public GetNotesListTask(long requestid, long identifier, Bundle params,
				ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}

		@Override
		public String getAPIName() {
			return "get/notes";
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				// The client id and year come from the request bundle, not from the reply, and are
				// copied into the result so the receiver knows which request the notes answer.
				String clientId = bundle.getString(TaskId.CLIENT_ID_KEY);
				String selectedYear = bundle.getString(TaskId.CURRENT_NOTE_YEAR);
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					JSONObject jsonObj = new JSONObject(json);
					
					JSONObject jsonRes = jsonObj.optJSONObject("Response");
					int code = jsonRes.optInt("Code", Integer.MIN_VALUE);
					SimpleResult<Client.UpdateNotes, SimpleAPIError> result = new SimpleResult<Client.UpdateNotes, SimpleAPIError>();
					if(code == 0){
						result.setSuccess(true);
						Client.UpdateNotes updateNotes = new Client.UpdateNotes();
						result.setSuccessObject(updateNotes);
						
						updateNotes.setClientId(clientId);
						updateNotes.setCurrentYear(selectedYear);
						// getJSONArray throws when NotesByYears is absent, so such a reply goes to
						// the catch block and HttpResponseException rather than giving an empty
						// success.
						JSONArray notesByYears = jsonObj.getJSONArray("NotesByYears");
						if(notesByYears != null && notesByYears.length() > 0){
							for(int i=0;i<notesByYears.length();i++){
								JSONObject jsonObject  = notesByYears.getJSONObject(i);
								if(jsonObject != null){
									// Utils.optJsonString is given null as its fallback for Key.
									String key = Utils.optJsonString(jsonObject, "Key", null);
									JSONArray values = jsonObject.getJSONArray("Value");
									// Value holds notes, each an array of lines; a year whose
									// Value is empty adds its key to getMoreYear() instead of
									// contributing notes.
									if(values != null && values.length() > 0){
										for(int j=0;j<values.length();j++){
											JSONArray lines = values.getJSONArray(j);
											if(lines != null && lines.length() > 0){
												String note= null; 
												// The lines of one note are joined with "<br/>", so
												// ["a","b","c"] becomes "a<br/>b<br/>c", and a
												// single line is kept as is.
												for(int k=0;k<lines.length();k++){
													if(k == 0)
														note = lines.getString(k);
													else
														note = note + "<br/>" + lines.getString(k);
												}
												// Notes from every year go into the same list in
												// reply order, and a note with no lines is skipped.
												updateNotes.add(note);
											}
										}
									}else
										updateNotes.getMoreYear().add(key);
								}
							}
						}
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(Convert.optJson(jsonRes, "Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					Log(getClass().getName(), "Http Code Error: "+res.getStatusLine().getStatusCode());
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}
		
	}
	
	/**
	 * Only the top-level Code and Message of the reply are used, so the result carries no success
	 * object.
	 */
	public static final class SaveNoteTask extends AgentTask {

		public SaveNoteTask(long requestid, long identifier, Bundle params,
				ResultReceiver resultReceiver, Handler handler,
				int resultcode, Task.TaskCallBack callBack) {
			super(requestid, identifier, params, resultReceiver, handler, resultcode, callBack);
		}

		@Override
		protected Task.BackParse doBackground(long requestId, Bundle bundle) {
			try {
				HttpClient httpClient = CustomHttpClient.getHttpClient();
		        HttpRequestBase post = TaskId.createHttpByBundle(bundle);
		        HttpResponse res = httpClient.execute(post);
				if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = res.getEntity();
					String json = EntityUtils.toString(entity);
					TaskId.DEBUG(this.getClass().getSimpleName(), json);
					
					JSONObject jsonObj = new JSONObject(json);
					
					// Unlike GetNotesListTask, Code is read at the top level, with
					// Integer.MIN_VALUE forcing the failure branch when it is missing.
					int code = jsonObj.optInt("Code", Integer.MIN_VALUE);
					SimpleResult<NullParcelable, SimpleAPIError> result = new SimpleResult<NullParcelable, SimpleAPIError>();
					if(code == 0){
						result.setSuccess(true);
					}else{
						result.setSuccess(false);
						SimpleAPIError error = new SimpleAPIError();
						error.setResponseCode(code);
						error.setMessage(Convert.optJson(jsonObj, "Message", ""));
						result.setFailedObject(error);
					}
					return Task.BackParse.create(true, result.getBundle());
				} else {
					Log(getClass().getName(), "Http Code Error: "+res.getStatusLine().getStatusCode());
					EntityUtils.consumeQuietly(res.getEntity());
					return HttpResponseCodeError(res.getStatusLine().getStatusCode());
				}
		        
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.getMessage(), ex);
				return HttpResponseException(ex);
			}
		}

		@Override
		public String getAPIName() {
			return "update/action/v2";
		}
		
	}
	
}
