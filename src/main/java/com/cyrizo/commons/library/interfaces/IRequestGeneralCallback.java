/*
 * Callback base whose onSuccess takes no argument, unlike the typed callbacks.
 */
package com.cyrizo.commons.library.interfaces;

public abstract class IRequestGeneralCallback extends IGenericAbstractCallback {
    public abstract void onSuccess();
}
