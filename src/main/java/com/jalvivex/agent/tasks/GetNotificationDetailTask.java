/*
 * Fetches the detail of a notification from get/ar/notification and returns it as an
 * ARNotifiDetail inside a SimpleResult bundle. The request is built from the incoming bundle, and
 * a 200 reply is parsed as JSON. A Response Code of 0 selects the success branch, while any other
 * code becomes a SimpleAPIError; other HTTP statuses and exceptions take the AgentTask error
 * paths. ARNotifiDetail is Parcelable so it can travel in that bundle, writing and reading its
 * five fields in one fixed order.
 */
package com.jalvivex.agent.tasks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.jalvivex.agent.commons.Convert;
import com.jalvivex.agent.commons.CustomHttpClient;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.model.SimpleResult;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <li>get notification detail.</li>
 *
 */
public class GetNotificationDetailTask extends AgentTask {

	public GetNotificationDetailTask(long requestid, long identifier, Bundle bundle,
			ResultReceiver receiver, Handler handler, int resultcode,
			TaskCallBack callBack) {
		super(requestid, identifier, bundle, receiver, handler, resultcode,
				callBack);
	}

	@Override
	protected BackParse doBackground(long requestId, Bundle bundle) {
		// Obtained outside the try block, so an exception thrown here is not turned into
		// HttpResponseException.
		HttpClient client = CustomHttpClient.getHttpClient();
		try {
			HttpRequestBase httpPost = TaskId.createHttpByBundle(bundle);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				SimpleResult<ARNotifiDetail, SimpleAPIError> result = new SimpleResult<GetNotificationDetailTask.ARNotifiDetail, SimpleAPIError>();
				String data = EntityUtils.toString(response.getEntity());
				TaskId.DEBUG(getClass().getSimpleName(), data);
				JSONObject obj = new JSONObject(data);
				JSONObject res = obj.optJSONObject("Response");
				// Integer.MIN_VALUE as the default means a reply without Code falls to the error
				// branch instead of passing as 0.
				if (res.optInt("Code", Integer.MIN_VALUE) == 0) {
					// If Notification is missing, content is null and parsing fails at the latest
					// at content.optBoolean, ending in the catch block.
					JSONObject content = obj.optJSONObject("Notification");
					ARNotifiDetail detail = new ARNotifiDetail();
					detail.setPrice(Convert.optJson(content, "Price", ""));
					detail.setZipCode(Convert.optJson(content, "Zip", ""));
					detail.setCity(Convert.optJson(content, "City", ""));
					// IsAvailable maps to isSuccess and defaults to false when absent. Timeout
					// uses optDouble, which yields NaN when absent or not numeric, so a missing
					// Timeout reads back as NaN rather than 0.
					detail.setSuccess(content.optBoolean("IsAvailable"));
					detail.setTimeout(content.optDouble("Timeout"));

					result.setSuccessObject(detail);
					result.setSuccess(true);
				} else {
					SimpleAPIError error = new SimpleAPIError();
					error.setMessage(Convert.optJson(res, "Message", ""));
					error.setResponseCode(res.optInt("Code", Integer.MIN_VALUE));
					result.setSuccess(false);
					result.setFailedObject(error);
				}
				// Returns true for an API error as well; the failure is carried in the
				// SimpleResult bundle.
				return BackParse.create(true, result.getBundle());
			} else {
				EntityUtils.consumeQuietly(response.getEntity());
				return HttpResponseCodeError(response.getStatusLine()
						.getStatusCode());
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
			return HttpResponseException(ex);
		}
	}

	@Override
	public String getAPIName() {
		return "get/ar/notification";
	}

	/**
	 * Value holder filled through setters; it implements Parcelable so it can be placed in the
	 * result bundle.
	 */
	public static class ARNotifiDetail implements Parcelable {
		private String price;
		private String zipCode;
		private String city;
		private boolean isSuccess;
		private double timeout;

		/**
		 * @return the price
		 */
		public String getPrice() {
			return price;
		}

		/**
		 * @param price
		 *            the price to set
		 */
		public void setPrice(String price) {
			this.price = price;
		}

		/**
		 * @return the zipCode
		 */
		public String getZipCode() {
			return zipCode;
		}

		/**
		 * @param zipCode
		 *            the zipCode to set
		 */
		public void setZipCode(String zipCode) {
			this.zipCode = zipCode;
		}

		/**
		 * @return the city
		 */
		public String getCity() {
			return city;
		}

		/**
		 * @param city
		 *            the city to set
		 */
		public void setCity(String city) {
			this.city = city;
		}

		/**
		 * @return the isSuccess
		 */
		public boolean isSuccess() {
			return isSuccess;
		}

		/**
		 * @param isSuccess
		 *            the isSuccess to set
		 */
		public void setSuccess(boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public double getTimeout() {
			return timeout;
		}

		public void setTimeout(double timeout) {
			this.timeout = timeout;
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order here must match the read order in CREATOR exactly; a new field has
			// to be added at the same position in both places.
			dest.writeString(price);
			dest.writeString(zipCode);
			dest.writeString(city);
			// The flag is written as a single byte, 1 for true and 0 for false.
			dest.writeByte((byte) (isSuccess ? 1 : 0));
			dest.writeDouble(timeout);
		}

		public static final Parcelable.Creator<ARNotifiDetail> CREATOR = new Parcelable.Creator<GetNotificationDetailTask.ARNotifiDetail>() {

			@Override
			public ARNotifiDetail createFromParcel(Parcel source) {
				ARNotifiDetail object = new ARNotifiDetail();
				object.price = source.readString();
				object.zipCode = source.readString();
				object.city = source.readString();
				// Only byte 1 reads back as true, matching the 1 or 0 written in writeToParcel.
				object.isSuccess = source.readByte() == 1;
				object.timeout = source.readDouble();
				return object;
			}

			@Override
			public ARNotifiDetail[] newArray(int size) {
				return new ARNotifiDetail[size];
			}
		};
	}
}
