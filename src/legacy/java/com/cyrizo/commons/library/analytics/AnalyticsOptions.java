package com.cyrizo.commons.library.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * This class is the actual options class for the Analytics module. 
 * 
 */
public class AnalyticsOptions {
	
	public static enum StorageType {
		SQLITE_DB (0, "sqlite_db"),
		BINARY (1, "binary"),
		MEMORY_ONLY (2, "memory");
		
		private final int key;
		private final String value;
		
		private StorageType(int key, String value) {
			this.key = key;
			this.value = value;
		}
	
		public int getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}
		
		public static StorageType fromValue(String value) {
			for(StorageType t : StorageType.values()) {
				if (t.getValue().equalsIgnoreCase(value)) {
					return t;
				}
			}
			return StorageType.MEMORY_ONLY;
		}
	};
	
	/**
	 * Getter for the {@link StorageType}
	 * the developer has chosen for saving such
	 * analytical data.
	 * 
	 * @return the type of storage used for reading, writing, and updating
	 * {@link AnalyticsBundle} objects.
	 */
	public StorageType getStorageType() {
		return storageType;
	}
	
	private StorageType storageType;
	private long timeForDataFlush = -1;
	private long dataFlushTimeFlex = -1;
	private Context context;
	private String customDeviceId;
	
	private AnalyticsOptions(Builder builder) {
		storageType = builder.storageType;
		timeForDataFlush = builder.timeForDataFlush;
		dataFlushTimeFlex = builder.dataFlushTimeFlex;
		context = builder.context;
		customDeviceId = builder.customDeviceId;
	}
	
	public long getDataFlushTime() {
		return timeForDataFlush;
	}
	
	public long getDataFlushTimeFlex() {
		return dataFlushTimeFlex;
	}
	
	public String getCustomDeviceId() {
		return customDeviceId;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * The Builder class that builds this {@link AnalyticsOptions} class.
	 * 
	 */
	public static class Builder {
		
		private StorageType storageType;
		private ArrayList<Class<? extends UploadChannel>> customUploadChannels;
		private long timeForDataFlush = -1;
		private long dataFlushTimeFlex = -1;
		private Context context;
		private String customDeviceId;
		
		/**
		 * Default constructor that sets the Analytics module storage type
		 * as {@link StorageType#SQLITE_DB} by default.
		 */
		public Builder(@NonNull Context context) {
			this.context = context;
			storageType = StorageType.SQLITE_DB;
			customUploadChannels = null;
			customDeviceId = null;
		}
		
		public AnalyticsOptions build() {
			return new AnalyticsOptions(this);
		}
		
		/**
		 * Allows the developer to set the type of storage for all events
		 * that are captured by the Analytics module.
		 * 
		 * @param type {@link StorageType} type.
		 * @return the Builder instance, to allow for chaining.
		 */
		public Builder setStorageType(@NonNull StorageType type) {
			storageType = type;
			return this;
		}
		
		/**
		 * Set the time in between data flushes and its flex time.
		 * Both values are stored in seconds and are raised to at least
		 * 60 seconds.
		 * 
		 * @param timeForDataFlush - the exact time in between data flushes.
		 * @param timeForFlexibility - the flexibility factor for such upload tasks.
		 * @param unit - the time unit measured (e.g. hours or minutes).
		 * @return the Builder instance, to allow for chaining.
		 */
		public Builder setUploadServiceTime(long timeForDataFlush, long timeForFlexibility, @NonNull TimeUnit unit) {
			this.timeForDataFlush = unit.toSeconds(timeForDataFlush);
			dataFlushTimeFlex = unit.toSeconds(timeForFlexibility);
			if (this.timeForDataFlush < 60) {
				this.timeForDataFlush = 60;
			}
			if (dataFlushTimeFlex < 60) {
				dataFlushTimeFlex = 60;
			}
			return this;
		}
		
		public Builder setCustomDeviceId(String customDeviceId) {
			this.customDeviceId = customDeviceId;
			return this;
		}
	}
}
