/*
 * Models integer-keyed named entries and two list types of them that can cross Android Parcel
 * boundaries. Parameters and ActionLists both hold SingleParameter items and find them by scanning
 * for a matching entry index rather than a list position. Parameters can also turn its entries
 * into a JSON array of key/value objects, and read them back, with the key holding the index and
 * the value holding the name. ActionLists carries one extra int status, which is parcelled after
 * its entries.
 */
package com.jalvivex.agent.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvivex.agent.commons.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parameter {
    public final static class Parameters extends ArrayList<SingleParameter> implements Parcelable {
        /**
         * Scans from the front and returns the first element whose index equals value, or null if
         * none does. For entries with indices [5, 7], a value of 7 returns the second entry.
         */
        public SingleParameter getParameterByIndexValue(int value) {
            Iterator<SingleParameter> iterator = iterator();
            SingleParameter parameter;
            while (iterator.hasNext()) {
                parameter = iterator.next();
                if (parameter.getIndex() == value) {
                    return parameter;
                }
            }
            return null;
        }

        /**
         * Get index from collection by value.
         *
         * @param value
         * @return Index in range of collection size.
         * If collection not contains such element, method return -1.
         */
        public int getIndexByValue(int value) {
            // Stays -1 when nothing matches. The break stops at the first hit, so duplicate
            // indices resolve to the lowest position. For indices [5, 7, 7], a value of 7 gives 1.
            int item = -1;
            for (int i = 0; i < size(); i++) {
                SingleParameter p = get(i);
                if (p.getIndex() == value) {
                    item = i;
                    break;
                }
            }
            return item;
        }

        //******** Parcelable *************
        public static final Parcelable.Creator<Parameters> CREATOR
                = new Parcelable.Creator<Parameters>() {
            // Builds a fresh list from the entries that writeToParcel wrote, reading each one
            // through SingleParameter.CREATOR, so this method must stay in step with
            // writeToParcel.
            public Parameters createFromParcel(Parcel in) {
                Parameters list = new Parameters();
                in.readTypedList(list, SingleParameter.CREATOR);
                return list;
            }

            public Parameters[] newArray(int size) {
                return new Parameters[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the entries are written. Any field added to this class would also need writing
            // here and reading back in createFromParcel, in the same order.
            dest.writeTypedList(this);
        }
        //******** END *************

        /**
         * Writes the array of parameters as a JSON array of key/value objects.
         *
         * @return String representation of the array, or null on failure
         */
        public final String toJson() {
            String data;
            try {
                JSONArray jRoot = new JSONArray();
                for (int i = 0; i < this.size(); i++) {
                    SingleParameter item = this.get(i);
                    JSONObject json = new JSONObject();
                    // fromJson reads these same two keys. An entry with index 3 and name "Red"
                    // becomes {"key":3,"value":"Red"}. With a null name, JSONObject drops the
                    // mapping, so the object carries only "key".
                    json.put("key", item.getIndex());
                    json.put("value", item.getName());
                    jRoot.put(i, json);
                }
                data = jRoot.toString();
            } catch (Exception ex) {
                Log.e("To JSON ERROR", ex.getMessage(), ex);
                data = null;
            }
            return data;
        }

        /**
         * Reads the array of parameters from a JSON string and appends them
         * to this collection.
         *
         * @param data String representation of the array.
         */
        public final void fromJson(String data) {
            // Null or empty input leaves the collection unchanged.
            if (data == null || data.length() == 0)
                return;
            try {
                JSONArray jRoot = new JSONArray(data);
                // Items are gathered in a temporary list first. An element that is not an object,
                // or lacks a numeric "key", throws before addAll, which leaves this collection
                // untouched.
                List<SingleParameter> items = new ArrayList<SingleParameter>(jRoot.length());
                for (int i = 0; i < jRoot.length(); i++) {
                    JSONObject json = jRoot.getJSONObject(i);
                    SingleParameter item = new SingleParameter();
                    item.setIndex(json.getInt("key"));
                    item.setName(Utils.optJsonString(json, "value", null));
                    items.add(item);
                }
                // Appends to the existing entries without replacing them, and does not check for
                // duplicate indices.
                this.addAll(items);
            } catch (Exception ex) {
                Log.e("From JSON ERROR", ex.getMessage(), ex);
            }
        }
    }

    public final static class ActionLists extends ArrayList<SingleParameter> implements Parcelable {
        /**
         * Get index from collection by value.
         *
         * @param value
         * @return Index in range of collection size.
         * If collection not contains such element, method return -1.
         */
        public int getIndexByValue(int value) {
            // Works the same way as Parameters.getIndexByValue: first matching position, or -1
            // when nothing matches.
            int item = -1;
            for (int i = 0; i < size(); i++) {
                SingleParameter p = get(i);
                if (p.getIndex() == value) {
                    item = i;
                    break;
                }
            }
            return item;
        }

        /**
         * Defaults to 0 and travels with the entries through the parcel.
         */
        private int CurrentStatus;

        /**
         * @return the currentStatus
         */
        public int getCurrentStatus() {
            return CurrentStatus;
        }

        /**
         * @param currentStatus the currentStatus to set
         */
        public void setCurrentStatus(int currentStatus) {
            CurrentStatus = currentStatus;
        }

        //******** Parcelable *************
        public static final Parcelable.Creator<ActionLists> CREATOR
                = new Parcelable.Creator<ActionLists>() {
            public ActionLists createFromParcel(Parcel in) {
                ActionLists list = new ActionLists();
                in.readTypedList(list, SingleParameter.CREATOR);
                // Read after the entries, because writeToParcel writes it after them.
                list.CurrentStatus = in.readInt();
                return list;
            }

            public ActionLists[] newArray(int size) {
                return new ActionLists[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this);
            dest.writeInt(CurrentStatus);
        }
        //******** END *************
    }

    /**
     * The index is the value that the lookups in both list types match against. The name is what
     * toString shows.
     */
    public final static class SingleParameter implements Parcelable {
        private String name;

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        private int index;

        /**
         * @return the index
         */
        public int getIndex() {
            return index;
        }

        /**
         * @param index the index to set
         */
        public void setIndex(int index) {
            this.index = index;
        }

        //******** Parcelable *************
        public static final Parcelable.Creator<SingleParameter> CREATOR
                = new Parcelable.Creator<SingleParameter>() {
            public SingleParameter createFromParcel(Parcel in) {
                SingleParameter p = new SingleParameter();
                // Reads index then name, the same order writeToParcel uses. Changing one side
                // alone would misread the data.
                p.index = in.readInt();
                p.name = in.readString();
                return p;
            }

            public SingleParameter[] newArray(int size) {
                return new SingleParameter[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(name);
        }
        //******** END *************

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Returns null when no name has been set.
            return name;
        }
    }
}
