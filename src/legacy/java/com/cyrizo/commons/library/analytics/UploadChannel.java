package com.cyrizo.commons.library.analytics;

import android.content.Context;

/**
 * The most basic interface that needs to be implemented.
 * The appropriate callback will retrieve the context upon
 * initialization. Next, upon the {@link #onUpload(Context, String, String, AnalyticsBundle[])}, the
 * implementation must return a boolean with the following implications: <br><br>
 *
 * <ul>
 * 	<li> true - the data was successfully uploaded.
 * 	<li> false - the data was not successfully uploaded.
 * </ul>
 */
public interface UploadChannel {

	/**
	 * The initializer of the channel.
	 *
	 * @param context - the context passed to the channel.
	 *
	 * @return true if successfully initialized, false otherwise.
	 */
	public boolean onInit(Context context);

	/**
	 * The name of the channel.
	 *
	 * @return the name of the channel.
	 */
	public String getName();

	/**
	 * Called when a new upload cycle occurs.
	 *
	 * @param context - the context being passed in.
	 * @param channelName - the name of the channel.
	 * @param userId - the userId to associate to events to.
	 * @param entries - all the entries that needed to be uploaded.
	 *
	 * @return true if the upload was successful, false otherwise.
	 */
	public boolean onUpload(Context context, String channelName, String userId, AnalyticsBundle[] entries);
}
