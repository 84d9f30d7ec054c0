/*
 * Enumerates message kinds, each pairing a lowercase type string with an integer code. Codes run 0
 * to 45 in declaration order and so equal each constant's ordinal, which valueOfCode uses for
 * direct indexing before it falls back to a scan. fromNotification maps incoming text to a
 * constant, toString maps back to that text, and the static predicates group constants by code
 * ranges or by identity. Every predicate also accepts the matching Test_ constants.
 */
package com.jalvivex.agent.model;

public enum MessageType {
    Null("", 0),
    DirectReferral("directreferral", 1),
    ArRequest("arrequest", 2),
    StaleReferral("stalereferral", 3),
    SorryMsg("sorrymsg", 4),
    AfterCall("aftercall", 5),
    FourHCReminder("4hcreminder", 6),
    FourHCReReferralnaa("4hcrereferralnaa", 7),
    FourHCReRefered("4hcrerefered", 8),
    Test_ARRequest_Client_Accepted("test_arrequest_client_accepted", 9),
    Test_ARRequest_Client_Pending("test_arrequest_client_pending", 10),
    Test_ARRequest_Client_Not_Available("test_arrequest_client_not_available", 11),
    Test_DirectReferral("test_directreferral", 12),
    Test_StaleReferral("test_stalereferral", 13),
    Test_4HCReminder("test_4hcreminder", 14),
    Test_4HCRerefered("test_4hcrerefered", 15),
    Test_4HCRereferralnaa("test_4hcrereferralnaa", 16),
    Test_AfterCall("test_aftercall", 17),
    N1("n1", 18),
    N2("n2", 19),
    N3("n3", 20),
    N4("n4", 21),
    N5("n5", 22),
    N6("n6", 23),
    N7("n7", 24),
    N8("n8", 25),
    N9("n9", 26),
    N10("n10", 27),
    N11("n11", 28),
    N12("n12", 29),
    N13("n13", 30),
    Test_N1("test_n1", 31),
    Test_N2("test_n2", 32),
    Test_N3("test_n3", 33),
    Test_N4("test_n4", 34),
    Test_N5("test_n5", 35),
    Test_N6("test_n6", 36),
    Test_N7("test_n7", 37),
    Test_N8("test_n8", 38),
    Test_N9("test_n9", 39),
    Test_N10("test_n10", 40),
    Test_N11("test_n11", 41),
    Test_N12("test_n12", 42),
    Test_N13("test_n13", 43),
    UpdateRequired("updaterequired",44),
    Test_UpdateRequired("test_updaterequired",45);

    /**
     * Codes 18 to 43 cover N1 to N13 and Test_N1 to Test_N13 as one range, so inserting a constant
     * between them changes this result; FourHCReRefered (8) and Test_4HCRerefered (15) are added
     * by identity.
     */
    public static boolean isN(MessageType t){
    	return (t.code >= N1.code && t.code <= Test_N13.code) || t == FourHCReRefered || t == Test_4HCRerefered;
    }
    /**
     * Matches codes 26 to 28 or 39 to 41; for example, Test_N10 has code 40 and matches.
     */
    public static boolean isN9_N11(MessageType t){
    	return (t.code >= N9.code && t.code <= N11.code) || (t.code >= Test_N9.code && t.code <= Test_N11.code);
    }
    /**
     * Matches codes 18 to 20 or 31 to 33.
     */
    public static boolean isN1_N3(MessageType t){
    	return (t.code >= N1.code && t.code <= N3.code) || (t.code >= Test_N1.code && t.code <= Test_N3.code);
    }
    public static boolean isN3(MessageType t) {
    	return t == MessageType.N3 || t == MessageType.Test_N3;
    }
    public static boolean is4HrRef(MessageType t){
    	return t == MessageType.N4 || t == MessageType.Test_N4 || t == MessageType.FourHCReRefered || t == MessageType.Test_4HCRerefered;
    }
    public static boolean isN6(MessageType t){
    	return t == MessageType.N6 || t == MessageType.Test_N6;
    }
    public static boolean isN7(MessageType t){
    	return t == MessageType.N7 || t == MessageType.Test_N7;
    }
    public static boolean isN5(MessageType t){
    	return t == MessageType.N5 || t == MessageType.Test_N5;
    }
    public static boolean isN8(MessageType t){
    	return t == MessageType.N8 || t == MessageType.Test_N8;
    }
    public static boolean isN12(MessageType t){
    	return t == MessageType.N12 || t == MessageType.Test_N12;
    }
    public static boolean isN13(MessageType t){
    	return t == MessageType.N13 || t == MessageType.Test_N13;
    }
    public static boolean isAR(MessageType t){
    	// ArRequest plus codes 9 to 11, the three Test_ARRequest_Client variants.
    	return t == MessageType.ArRequest || (t.code >= Test_ARRequest_Client_Accepted.code && t.code <= Test_ARRequest_Client_Not_Available.code);
    }
    public static boolean isUpdateRequired(MessageType t){
    	return t == UpdateRequired || t == Test_UpdateRequired;
    }
	private String type;
    private int code;
	public int getCode() {
		return code;
	}
    MessageType(String type, int code) {
        this.type = type;
        this.code = code;
    }

    /**
     * Compares the text case-insensitively against each type string in declaration order, and null
     * or unknown text gives Null. Because toString returns the type,
     * fromNotification(N5.toString()) yields N5.
     */
    public static MessageType fromNotification(String text) {
    	if( text != null ){
    		for (MessageType msgType : MessageType.values()) {
    			if (text.equalsIgnoreCase(msgType.type)) {
    				return msgType;
    			}
    		}
    	}
        return Null;
    }
    
    public static MessageType valueOfCode(int mct){
    	MessageType[] values = MessageType.values();
    	// fast path: codes normally match the ordinal
    	if (mct >= 0 && mct < values.length && mct == values[mct].code) {
			return values[mct];
		} else {
			for (MessageType value : values) {
				if (value.code == mct) {
					return value;
				}
			}
		}
		return Null;
    }
    
    /**
     * Returns the type string such as "n1", not the constant name; name() still gives "N1".
     */
    @Override
    public String toString() {
        return type;
    }
}
