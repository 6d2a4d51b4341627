package com.cyrizo.commons.library.analytics;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Calendar;

/**
 * The class for each Analytics event entry. This is constructed using
 * the {@link AnalyticsBundle.Builder} class. This class contains the data
 * for each unique event.
 * 
 */
public class AnalyticsBundle {
	
	public static final String PARAM_USER_ID = "uid";
	public static final String PARAM_INTERNAL_FLB_REF = "timedRef";
	static final String PARAM_OS_TYPE = "osType";
	static final String PARAM_OS_VERSION = "osVersion";
	
	public static enum EventType {
		
		UNKNOWN_EVENT ("unknown_event"),
		DISCRETE_EVENT ("event_discrete"),
		START_TIME_EVENT ("event_timestart"),
		END_TIME_EVENT ("event_timeend");
		
		private final String value;
		
		private EventType(String value) {
			this.value = value;
		}
	
		public String getValue() {
			return value;
		}	
		
		public static EventType fromValue(String value) {
			for(EventType t : EventType.values()) {
				if (t.getValue().equalsIgnoreCase(value)) {
					return t;
				}
			}
			return EventType.UNKNOWN_EVENT;
		}
	};
	
	private EventType type;
	private String eventName;
	private Properties appProperties;
	private Properties flbProperties;
	private boolean isCyrizo;
	private String userID;
	private long timestamp;
	private String reference;
	
	private AnalyticsBundle(Builder builder) {
		eventName = builder.eventName;
		appProperties = builder.appProperties;
		isCyrizo = builder.isCyrizo;
		timestamp = builder.timestamp;
		type = builder.type;
		userID = builder.userID;
		if (type == EventType.START_TIME_EVENT || type == EventType.END_TIME_EVENT) {
			reference = builder.reference;
		}
		
		flbProperties = addCyrizoProperties(reference);
	}
	
	/**
	 * Builds the default Cyrizo properties (OS type, OS version and,
	 * when set, the timed event reference and user ID).
	 */
	private Properties addCyrizoProperties(String reference) {
		Properties props = new Properties();
		props.addProperty(PARAM_OS_TYPE, "Android");
		props.addProperty(PARAM_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
		if (reference != null) props.addProperty(PARAM_INTERNAL_FLB_REF, reference);
		if (userID != null) props.addProperty(PARAM_USER_ID, userID);
		return props;
	}
	
	/**
	 * Returns a {@link Properties} object that holds all the
	 * properties that the application added to the event.
	 * 
	 * @return {@link Properties} object (may be empty).
	 */
	public Properties getAppProperties() {
		return appProperties;
	}
	
	/**
	 * Returns the name of the Event.
	 * 
	 * @return the name given to the saved Event.
	 */
	public String getEventName() {
		return eventName;
	}
	
	/**
	 * Returns a {@link Properties} object that holds all the
	 * general Cyrizo properties that are needed for further analysis.
	 * 
	 * @return {@link Properties} object filled with default Cyrizo properties.
	 */
	public Properties getCyrizoProperties() {
		return flbProperties;
	}
	
	/**
	 * Getter for the event reference when working with 
	 * timed events.
	 * 
	 * @return the string reference of this timed event. Used
	 * for grouping of timed events.
	 */
	public String getReference() {
		return reference;
	}
	
	/**
	 * When creating an Event, the current timestamp is associated
	 * to the current Event.
	 * 
	 * @return the time this event was created. This is in the epoch
	 * time format, UTC.
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Getter for the {@link EventType} associated with this
	 * event.
	 * 
	 * @return a specific {@link EventType}.
	 */
	public EventType getType() {
		return type;
	}
	
	/**
	 * Returns the user ID associated with this event.
	 * 
	 * @return User ID string (unique for each user).
	 */
	public String getUserID() {
		return userID;
	}
	
	/**
	 * Discerns between events that are associated with Cyrizo's own
	 * processes and normal events.
	 * 
	 * @return true if the event is a Cyrizo internal event, false otherwise.
	 */
	public boolean isCyrizo() {
		return isCyrizo;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof AnalyticsBundle) {
			AnalyticsBundle ab = (AnalyticsBundle) o;
			if (getTimestamp() == ab.getTimestamp() &&
				getEventName().equals(ab.getEventName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return 31 * (int) (timestamp ^ (timestamp >>> 32)) + (eventName != null ? eventName.hashCode() : 0);
	}
	
	/**
	 * The Builder class used to construct an 
	 * {@link AnalyticsBundle}.
	 * 
	 */
	public final static class Builder {
		
		private String eventName;
		private Properties appProperties;
		private boolean isCyrizo;
		private long timestamp;
		private EventType type;
		private String userID;
		private String reference;
		
		/**
		 * The constructor used to represent a typical event (essentially
		 * meaning the event type is {@link EventType#DISCRETE_EVENT}.
		 * 
		 * @param eventName - the name of the event.
		 */
		public Builder(String eventName) {
			this();
			this.eventName = eventName;
			this.type = EventType.DISCRETE_EVENT;
		}
		
		/**
		 * This constructor allows for timed events to be created. After creating
		 * the {@link AnalyticsBundle}, the developer may access the {@link AnalyticsBundle#getReference()}
		 * to retrieve this reference string.
		 * 
		 * @param eventName - the name of the event.
		 * @param type - the type of this event could be one of {@link EventType#START_TIME_EVENT} or {@link EventType#END_TIME_EVENT}.
		 * @param reference - the reference string used to group timed events.
		 */
		public Builder(String eventName, @NonNull EventType type, @NonNull String reference) {
			this(eventName);
			this.type = type;
			if (type == EventType.START_TIME_EVENT || type == EventType.END_TIME_EVENT) {
				this.reference = reference;
			}
		}
		
		/**
		 * Basic Constructor activating a few basic settings such as the timestamp
		 * as the current timestamp when the creation of this bundle. Additionally,
		 * this activates the 'isCyrizo' setting to false, the type to {@link EventType#DISCRETE_EVENT}
		 * by default, and reference is null.
		 */
		private Builder() {
			timestamp = Calendar.getInstance().getTimeInMillis();
			isCyrizo = false;
			appProperties = new Properties();
			type = EventType.DISCRETE_EVENT;
			reference = null;
		}
		
		public AnalyticsBundle build() {
			return new AnalyticsBundle(this);
		}
		
		public Builder setCustomTimestamp(long customTimestamp) {
			timestamp = customTimestamp;
			return this;
		}
		
		public Builder setCyrizoEvent() {
			isCyrizo = true;
			return this;
		}
		
		public Builder setAppProperties(@NonNull Properties properties) {
			if (properties != null) appProperties = properties;
			return this;
		}
		
		public Builder setUserID(@NonNull String id) {
			userID = id;
			return this;
		}
	}
}
