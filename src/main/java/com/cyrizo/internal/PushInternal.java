/*
 * Holds the action, entity, category and data strings of one push notification, set once in the
 * constructor and exposed only through getters; values are stored as given, nulls included.
 */
package com.cyrizo.internal;

/**
 * An internal class to handle a push notification
 */
class PushInternal {

    private String action;
    private String entity;
    private String category;
    private String data;

    public PushInternal(String action, String entity, String category, String data) {
        this.action = action;
        this.entity = entity;
        this.category = category;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public String getEntity() {
        return entity;
    }

    public String getCategory() {
        return category;
    }

    public String getData() {
        return data;
    }
}
