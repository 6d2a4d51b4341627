/*
 * Hands out one process-wide SharedElements, built lazily under a lock on first use. It first
 * tries a SecuredSharedElements backed by SecuredPreferenceStore. If that store's init throws, or
 * leaves no shared instance, it falls back to the "CYRIZO_PREF" preferences file, wrapped as
 * UnsecuredSharedElements or, when memory fallback was asked for, as SharedElementsInMemory. The
 * one-argument get reuses the flags stored by the last full call.
 */
package com.cyrizo.commons.library

import android.content.Context

import com.cyrizo.commons.library.encryption.DefaultRecoveryHandler
import com.cyrizo.commons.library.encryption.SecuredPreferenceStore
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.internal.db.CommonsDatabase

internal object SharedElementsFactory {
		/**
		 * Volatile, so a thread that reads it outside the lock sees only an instance that has been
		 * fully assigned.
		 */
		@Volatile
		@JvmField
		var savedInstance: SharedElements? = null
		private var fallbackToMemory = false
		private var retainSharedPref = true

		fun get(context: Context): SharedElements {
				return savedInstance ?: get(context, fallbackToMemory, retainSharedPref)
		}

		fun get(context: Context,
		        fallbackToMemory: Boolean = false,
		        retainSharedPref: Boolean = true): SharedElements {
				// These are stored on every call, even when an instance already exists and the
				// flags no longer change it.
				this.fallbackToMemory = fallbackToMemory
				this.retainSharedPref = retainSharedPref

				// Double-checked: the outer read skips the lock once an instance exists, and the
				// check inside stops two threads that both saw null from each building one.
				return savedInstance ?: synchronized(this) {
						val userDAO = CommonsDatabase.getDatabase(context).userDao()

						if (savedInstance == null) {
								try {
										Logger.appendTag(SharedElements.TAG).d("get(): Creating first instance of SharedElements")
										SecuredPreferenceStore.init(context, "cyrizo_secure_storage_v2", null, null, DefaultRecoveryHandler())

										if (SecuredPreferenceStore.sharedInstance == null)
												throw IllegalArgumentException("SecuredPreferenceStore instance is null")

										savedInstance = SecuredSharedElements(SecuredPreferenceStore.sharedInstance!!, userDAO)
								} catch (e: Exception) {
										Logger.exception("SharedElementsFactory.INSTANCE.get()", e)

										// Secure storage unavailable: use plain preferences, or the in-memory variant if requested
										savedInstance = if (!fallbackToMemory) {
												Logger.appendTag(SharedElements.TAG).d("Creating instance of UnsecuredSharedElements")
												UnsecuredSharedElements(context.getSharedPreferences("CYRIZO_PREF", Context.MODE_PRIVATE), userDAO)
										} else {
												Logger.appendTag(SharedElements.TAG).d("Creating instance of SharedElementsInMemory")
												SharedElementsInMemory(context.getSharedPreferences("CYRIZO_PREF", Context.MODE_PRIVATE), userDAO, this.retainSharedPref)
										}
								}
						}
						// Since synchronized is inline, this returns from get itself.
						return savedInstance!!
				}
		}
}
