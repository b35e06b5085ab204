/*
 * Model carrying only an id and a key string.
 */
package com.meldano.model;

public class Order extends Model {
    private String key;

    public String getKey() {
        return key;
    }


}
