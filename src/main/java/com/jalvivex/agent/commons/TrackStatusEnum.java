/*
 * Pairs each tracking status with a fixed integer code. statusOf scans the constants for a match
 * (2 gives Read) and throws a checked Exception for any code outside 0 to 4.
 */
package com.jalvivex.agent.commons;

public enum TrackStatusEnum {
	Sent(0),
	Received(1),
	Read(2),
	Replied_Yes(3),
	Replied_No(4);

	private int status;
	public int getStatus(){
		return  status;
	}
	TrackStatusEnum(int status) {
		this.status=status;
	}
	public static TrackStatusEnum statusOf(int status) throws Exception{
		for (TrackStatusEnum e : TrackStatusEnum.values()) {
			if(e.status==status){
				return e;
			}
		}
		throw new Exception("Can't find the status "+status);
	}


}
