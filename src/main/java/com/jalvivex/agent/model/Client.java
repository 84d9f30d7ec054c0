/*
 * Models for client records, grouped as nested types that can be sent through Android Parcels.
 * ClientInformation holds one client's contact and lead fields and is built either from a
 * JSONObject or from a parcel. ClientList keeps those records in order, while a side map keyed by
 * user id blocks duplicates and answers lookups by id. Its parcel form is a total followed by the
 * records, and reading goes back through addAll, so the map is rebuilt. UpdateNotes is a string
 * list with three extra fields that are parceled ahead of its own elements.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvivex.agent.commons.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Client {

	/**
	 * A string list that also carries currentYear, moreYear and clientId; the list's own elements
	 * travel in the parcel after those three fields.
	 */
	public static final class UpdateNotes extends ArrayList<String> implements Parcelable{

		private ArrayList<String> moreYear = new ArrayList<String>();
		private String currentYear;
		private String clientId;
		
		public List<String> getMoreYear() {
			return moreYear;
		}

		public void setMoreYear(ArrayList<String> moreYear) {
			this.moreYear = moreYear;
		}

		public String getCurrentYear() {
			return currentYear;
		}

		public void setCurrentYear(String currentYear) {
			this.currentYear = currentYear;
		}

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order is currentYear, moreYear, clientId, then this list's elements;
			// createFromParcel reads in the same order, so both must change together.
			dest.writeString(currentYear);
			dest.writeStringList(moreYear);
			dest.writeString(clientId);
			dest.writeStringList(this);
		}
		
	    public static Parcelable.Creator<UpdateNotes> CREATOR = new Parcelable.Creator<UpdateNotes>() {
	        @Override
	        public UpdateNotes createFromParcel(Parcel source) {
	
	        	UpdateNotes note = new UpdateNotes();
	        	note.currentYear = source.readString();
	        	// readStringList fills the list it is given, so a non-null list must be in place
	        	// before the read.
	        	note.moreYear = new ArrayList<String>();
	        	source.readStringList(note.moreYear);
	        	note.clientId = source.readString();
	        	// The remaining strings are read into the note itself, which restores its
	        	// ArrayList content.
	        	source.readStringList(note);
	            return note;
	        }
	
	        @Override
	        public UpdateNotes[] newArray(int size) {
	            return new UpdateNotes[size];
	        }
	    };
	}
	
	/**
	 * An ordered list of clients with no repeated user id; hash indexes the entries by user id, so
	 * get(String) needs no scan.
	 */
	public static class ClientList extends ArrayList<ClientInformation> implements Parcelable{

		/**
		 * add, addAll, clear and both remove overloads update this map together with the list.
		 */
		private Map<String,ClientInformation> hash = new HashMap<String, ClientInformation>();
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		/**
		 * Carried through the parcel separately from the list and not derived from size().
		 */
		int total;
		
		@Override
		public boolean add(ClientInformation object) {
			boolean result = false;
			if (object != null && !hash.containsKey(object.getUser_id())) {
				result = super.add(object);
				if (result) {
					hash.put(object.getUser_id(), object);
				}
			}

			return result;
		}
		@Override
		public boolean addAll(Collection<? extends ClientInformation> collection) {
			// Each element goes through add, so nulls and repeated ids are skipped; the result is
			// true in every case, even when nothing was added.
			if (collection != null && collection.size() > 0) {
				for (ClientInformation info : collection) {
					add(info);
				}
			}
			return true;
		}
		@Override
		public ClientInformation get(int index) {
			return super.get(index);
		}
		@Override
		public void clear() {
			super.clear();
			hash.clear();
		}
		
		@Override
		public boolean remove(Object object) {
			boolean result = false;
			if (object instanceof ClientInformation) {
				// ArrayList.remove matches with equals, which ClientInformation does not override,
				// so only the same instance is found; the map entry is dropped only when that
				// removal succeeds.
				result =super.remove(object);
				if (result) {
					hash.remove(((ClientInformation)object).getUser_id());
				}
			}
			
			return result;
		}
		@Override
		public ClientInformation remove(int index) {
			// The removed element's user id is used to drop its map entry.
			ClientInformation result = super.remove(index);
			if (result != null) {
				hash.remove(result.getUser_id());
			}
			return result;
		}
		/**
		 * Looks up a client by its user id.
		 */
		public ClientInformation get(String user_id) {
			// A null id gives null here even when a client with a null user id is in the list.
			if (user_id == null) {
				return null;
			}else{
				return hash.get(user_id);
			}
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(total);
			// Written as total followed by a typed array; createFromParcel reads in this order.
			ClientInformation[] items = new ClientInformation[size()];
			items = this.toArray(items);
			dest.writeTypedArray(items, flags);
		}
		
	    public static Parcelable.Creator<ClientList> CREATOR = new Parcelable.Creator<ClientList>() {
	        @Override
	        public ClientList createFromParcel(Parcel source) {
	
	        	ClientList clientList = new ClientList();
	        	clientList.total = source.readInt();
	        	ArrayList<ClientInformation> list = source.createTypedArrayList(ClientInformation.CREATOR);
	        	// Going through addAll rebuilds the id map and drops any repeated ids found in the
	        	// parcel.
	        	clientList.addAll(list);
	        	return clientList;
	        }
	
	        @Override
	        public ClientList[] newArray(int size) {
	            return new ClientList[size];
	        }
	    };
	}

	/**
	 * A flat client record filled either from JSON or from a parcel; the fields are
	 * package-private, so both factories assign them directly.
	 */
	public static class ClientInformation implements Parcelable{

		String urgency_name;
		String user_id;
		String lead_address;
		String lead_price;
		String lead_mls_num;
		String alt_email;
		String email;
		String first_name;
		String last_name;
		String main_phone;
		String home_phone;
		String office_phone;
		String cell_phone;
		int urgency_index;
		String lead_content;
		String referral_time;
		
		public String getUrgency_name() {
			return urgency_name;
		}
		public void setUrgency_name(String urgency_name) {
			this.urgency_name = urgency_name;
		}
		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_Id) {
			this.user_id = user_Id;
		}
		public String getLead_address() {
			return lead_address;
		}
		public void setLead_address(String lead_address) {
			this.lead_address = lead_address;
		}
		public String getLead_price() {
			return lead_price;
		}
		public void setLead_price(String lead_price) {
			this.lead_price = lead_price;
		}
		public String getLead_mls_num() {
			return lead_mls_num;
		}
		public void setLead_mls_num(String lead_mls_num) {
			this.lead_mls_num = lead_mls_num;
		}
		public String getAlt_email() {
			return alt_email;
		}
		public void setAlt_email(String alt_email) {
			this.alt_email = alt_email;
		}
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getFirst_name() {
			return first_name;
		}
		public void setFirst_name(String first_name) {
			this.first_name = first_name;
		}
		public String getLast_name() {
			return last_name;
		}
		public void setLast_name(String last_name) {
			this.last_name = last_name;
		}
		public String getMain_phone() {
			return main_phone;
		}
		public void setMain_phone(String main_phone) {
			this.main_phone = main_phone;
		}
		public String getHome_phone() {
			return home_phone;
		}
		public void setHome_phone(String home_phone) {
			this.home_phone = home_phone;
		}
		public String getOffice_phone() {
			return office_phone;
		}
		public void setOffice_phone(String office_phone) {
			this.office_phone = office_phone;
		}
		public String getCell_phone() {
			return cell_phone;
		}
		public void setCell_phone(String cell_phone) {
			this.cell_phone = cell_phone;
		}
		/**
		 * referral_time and lead_content have getters only; they are filled by
		 * getClientInformationFromJson or by the parcel reader.
		 */
		public String getReferral_time() {
			return referral_time;
		}
		public String getLead_content() {
			return lead_content;
		}
		public int getUrgency_index() {
			return urgency_index;
		}
		public void setUrgency_index(int urgency_index) {
			this.urgency_index = urgency_index;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			// Thirteen strings, then urgency_index as an int, then two more strings;
			// createFromParcel must read exactly this sequence, or every later field shifts.
			dest.writeString(urgency_name);
			dest.writeString(user_id);
			dest.writeString(lead_address);
			dest.writeString(lead_price);
			dest.writeString(lead_mls_num);
			dest.writeString(alt_email);
			dest.writeString(email);
			dest.writeString(first_name);
			dest.writeString(last_name);
			dest.writeString(main_phone);
			dest.writeString(home_phone);
			dest.writeString(office_phone);
			dest.writeString(cell_phone);
			dest.writeInt(urgency_index);
			dest.writeString(lead_content);
			dest.writeString(referral_time);
		}

	    public static Parcelable.Creator<ClientInformation> CREATOR = new Parcelable.Creator<ClientInformation>() {
	        @Override
	        public ClientInformation createFromParcel(Parcel source) {
	
	        	ClientInformation info = new ClientInformation();
	        	
	        	info.urgency_name = source.readString();
	        	info.user_id = source.readString();
	        	info.lead_address = source.readString();
	        	info.lead_price = source.readString();
	        	info.lead_mls_num = source.readString();
	        	info.alt_email = source.readString();
	        	info.email = source.readString();
	        	info.first_name = source.readString();
	        	info.last_name = source.readString();
	        	info.main_phone = source.readString();
	        	info.home_phone = source.readString();
	        	info.office_phone = source.readString();
	        	info.cell_phone = source.readString();
	        	info.urgency_index = source.readInt();
	        	info.lead_content = source.readString();
	        	info.referral_time = source.readString();
	        	return info;
	        }
	
	        @Override
	        public ClientInformation[] newArray(int size) {
	            return new ClientInformation[size];
	        }
	    };
	    
	    /**
	     * first_name and last_name pass "" as the fallback to Utils.optJsonString and the other
	     * strings pass null. urgency_index comes from optInt with -1, which is used when the key
	     * is absent or not numeric, so -1 marks a missing urgency rather than index 0.
	     */
	    public static final ClientInformation getClientInformationFromJson(JSONObject jsonObject){
	    	
	    	ClientInformation info = new ClientInformation();
        	info.urgency_name = Utils.optJsonString(jsonObject, "urgency_name", null);
        	info.user_id = Utils.optJsonString(jsonObject, "user_id", null);
        	info.lead_address = Utils.optJsonString(jsonObject, "lead_address", null);
        	info.lead_price = Utils.optJsonString(jsonObject, "lead_price", null);
        	info.lead_mls_num = Utils.optJsonString(jsonObject, "lead_mls_num", null);
        	info.alt_email = Utils.optJsonString(jsonObject, "alt_email", null);
        	info.email = Utils.optJsonString(jsonObject, "email", null);
        	info.first_name = Utils.optJsonString(jsonObject, "first_name", "");
        	info.last_name = Utils.optJsonString(jsonObject, "last_name", "");
        	info.main_phone = Utils.optJsonString(jsonObject, "main_phone", null);
        	info.home_phone =Utils.optJsonString(jsonObject, "home_phone", null);
        	info.office_phone = Utils.optJsonString(jsonObject, "office_phone", null);
        	info.cell_phone = Utils.optJsonString(jsonObject, "cell_phone", null);
        	info.urgency_index = jsonObject.optInt("urgency_index", -1);
        	info.lead_content = Utils.optJsonString(jsonObject, "lead_content", null);
        	info.referral_time = Utils.optJsonString(jsonObject, "referral_time", null);

	    	return info;
	    }
	
	}
}
