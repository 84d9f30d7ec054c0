/*
 * Parcelable holder for a track status and an integer response. writeToParcel stores the status as
 * its integer code followed by response, and CREATOR reads the two ints back in the same order,
 * mapping the first through TrackStatusEnum.statusOf.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvivex.agent.commons.TrackStatusEnum;

public final class ARUpdateStatusResponse implements Parcelable {

	private TrackStatusEnum status;
	private int response;

	public TrackStatusEnum getStatus() {
		return this.status;
	}
	public void setStatus(TrackStatusEnum status) {
		this.status = status;
	}
	public int getResponse() {
		return response;
	}
	public void setResponse(int response) {
		this.response = response;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// status must be set before writing, because its code is read here; the reader expects
		// exactly two ints.
		dest.writeInt(status.getStatus());
		dest.writeInt(response);
	}
    public static final Parcelable.Creator<ARUpdateStatusResponse> CREATOR = new Parcelable.Creator<ARUpdateStatusResponse>() {
        @Override
        public ARUpdateStatusResponse createFromParcel(Parcel source) {

            ARUpdateStatusResponse updateStatusResponse = new ARUpdateStatusResponse();
            try{
            	// The int is consumed before statusOf runs, so if the lookup throws, status stays
            	// null but response is still read from the right position.
            	updateStatusResponse.status = TrackStatusEnum.statusOf(source.readInt());
            }catch (Exception e) {
            	e.printStackTrace();
            }
            
            updateStatusResponse.response = source.readInt();
            
            return updateStatusResponse;
        }

        @Override
        public ARUpdateStatusResponse[] newArray(int size) {
            return new ARUpdateStatusResponse[size];
        }
    };
}
