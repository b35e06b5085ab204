/*
 * Carries an account parsed from JSON by deserializeFromJson: login, names, email, token, credits,
 * orders and a linked consumer. The has-methods guard the parts that may be missing, and getEmail
 * turns a missing email into an empty string. isValid joins the id, login and token checks into
 * one test, and toString builds a label from whichever names or email are present.
 */
package com.meldano.model.wordpress;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.meldano.model.Consumer;
import com.meldano.model.Model;
import com.meldano.model.Order;
import com.meldano.util.MLUtil;

import java.util.List;

/**
 * Model for holding user information from WP.
 */
public class WP_User extends Model
{
    protected static final String TAG = "com.meldano.model.wordpress.WP_User";

    private boolean is_new;
    private boolean mock;
    private int credits;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private String nickname;

    private String first_name;
    private String last_name;
    private String login;
    private String email;
    @Expose
    private String password;
    private String token;
    private String display_name;
    private List<Order> orders;
    private Consumer consumer;

    public WP_User()
    {
        super(PLACEHOLDER_ID);
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getName()
    {
        return first_name;
    }

    public String getSurname()
    {
        return last_name;
    }

    /**
     * Returns only the first order; later entries in orders are not reachable through this class.
     */
    @Nullable
    public Order getOrder()
    {
        if (orders != null && !orders.isEmpty()) {
            return orders.get(0);
        } else {
            return null;
        }
    }

    public boolean hasOrder()
    {
        return orders != null && !orders.isEmpty();
    }

    public String getToken()
    {
        return token;
    }

    @Nullable
    public Consumer getConsumer()
    {
        return consumer;
    }

    /**
     * Having a consumer object is not enough: it must also report hasCode, so a consumer with no
     * code counts as absent.
     */
    public boolean hasConsumer()
    {
        return consumer != null && consumer.hasCode();
    }

    public boolean hasEmail()
    {
        return MLUtil.isValidEmail(email);
    }

    public String getEmail()
    {
        return email == null ? "" : email;
    }

    public boolean isNew()
    {
        return is_new;
    }

    public boolean hasValidToken()
    {
        return !MLUtil.isEmpty(token);
    }

    /**
     * All three must hold: an id above zero, a non-empty login and a non-empty token. A user
     * missing any one of them is not valid.
     */
    public boolean isValid()
    {
        return getId() > 0 && !MLUtil.isEmpty(login) && hasValidToken();
    }

    public int getCredits()
    {
        return credits;
    }

    @Override
    protected String getDefaultType()
    {
        return "wp_user";
    }

    /**
     * The parsed object comes back typed as Model, so callers must cast it to WP_User to reach its
     * getters.
     */
    public static Model deserializeFromJson(String json)
    {
        return getGson().fromJson(json, WP_User.class);
    }

    /**
     * Falls back in order: first and last name joined by a space, then first name alone, then last
     * name alone, then email, then an empty string. For example, a first name with no last name
     * returns just the first name.
     */
    @Override
    public String toString()
    {
        String firstName = this.getName();
        if (!TextUtils.isEmpty(firstName)) {
            String lastName = this.getSurname();
            if (!TextUtils.isEmpty(lastName)) {
                return firstName + " " + lastName;
            } else {
                return firstName;
            }
        } else {
            String lastName = this.getSurname();
            if (!TextUtils.isEmpty(lastName)) {
                return lastName;
            } else {
                String email = this.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    return email;
                } else {
                    return "";
                }
            }
        }
    }
}
