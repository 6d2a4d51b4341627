package com.cyrizo.commons.library.api.results.callbacks;

import java.util.ArrayList;

/**
 * Adds onCacheLoaded to PagedResultCallback, for data already held in the cache.
 */
public interface PagedResultWithCacheCallback<T> extends PagedResultCallback<T>{

	/**
	 * This method is called once a data of this type is found in the cache.
	 *
	 * @param result The data the was found in the cache when initially loading.
	 */
	void onCacheLoaded(ArrayList<T> result);

}
