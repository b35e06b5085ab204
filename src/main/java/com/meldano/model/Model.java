/*
 * Base model keyed by an integer id, with a type name that lets JSON be read back as the right
 * subclass. Constructors set the id, or the -1 placeholder, and record the subclass's
 * getDefaultType as the type name. Serialization uses one shared Gson whose Model adapter reads a
 * "type" or "mTypeName" key to pick the concrete class. Equality and hashing use only the id.
 */
package com.meldano.model;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.meldano.model.wiki.WikiArticle;
import com.meldano.model.wiki.WikiCollection;
import com.meldano.model.wiki.WikiCourseTrack;
import com.meldano.model.wiki.WikiExercise;
import com.meldano.model.wiki.WikiPremiumToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Model implements IModel, Serializable {
    /**
     * Marks an id not yet assigned; isValid treats it, like 0, as invalid.
     */
    protected static final int PLACEHOLDER_ID = -1;

    protected int id;
    /**
     * Serialized with the model; read back to choose the class when no "type" key exists.
     */
    private String mTypeName;

    private static Gson gson;

    public Model() {
        this(PLACEHOLDER_ID);
    }

    public Model(int id) {
        this.id = id;

        // getDefaultType is dispatched to the subclass override, so a Solution records "solution"
        // and a Section "section".
        if(mTypeName == null){
            mTypeName = getDefaultType();
        }
    }

    public Model(JsonObject jsonObject) {
        this(PLACEHOLDER_ID);

        // An id that is an object, array or JSON null becomes -1. A primitive that is not an
        // integer throws and is ignored, leaving -1: {"id":"abc"} gives -1, while {"id":"7"} gives
        // 7.
        try {
            if (jsonObject != null) {
                if (jsonObject.has("id")) {
                    JsonElement id = jsonObject.get("id");
                    setId(id.isJsonPrimitive() ? id.getAsInt() : PLACEHOLDER_ID);
                }
            }
        } catch (Exception ignored) { }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public Bundle getNavigationBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", getId());
        return bundle;
    }

    public boolean equals(Model model) {
        return model != null && Integer.valueOf(getId()).equals(model.getId());
    }

    static public boolean isValid(Model model) {
        return model != null && model.getId() > 0;
    }

    static public boolean isNotValid(Model model) {
        return !isValid(model);
    }

    static public boolean isValidId(int id) {
        return id > 0;
    }

    static public boolean isNotValidId(int id) {
        return !isValidId(id);
    }

    @Override
    public boolean equals(Object object) {
        // Compares ids only, so instances of different Model subclasses with the same id are
        // equal, e.g. a Section and a Subchapter both with id 5.
        return object instanceof Model && Integer.valueOf(((Model) object).getId()).compareTo(getId()) == 0;
    }

    /**
     * The id, so that equal models hash alike.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    protected static Gson getGson() {
        if(gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // registerTypeAdapter binds to exactly Model.class, so the context.deserialize call
            // for a concrete subclass below uses Gson's reflective handling and does not loop back
            // here.
            gsonBuilder.registerTypeAdapter(Model.class, new JsonDeserializer<Model>() {
                public Model deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                    JsonObject jsonObject = json.getAsJsonObject();
                    String type = "";

                    JsonElement nestedType = null;
                    if(jsonObject != null) {
                        // "type" wins over "mTypeName" when both are present; with neither, type
                        // stays empty and no class matches.
                        if(jsonObject.has("type")) {
                            nestedType = jsonObject.get("type");
                        } else if(jsonObject.has("mTypeName")) {
                            nestedType = jsonObject.get("mTypeName");
                        }
                        if(nestedType != null) {
                            type = nestedType.getAsString();
                        }
                    }

                    Class typeOf;
                    if("solution".equals(type)) {
                        typeOf = Solution.class;
                    } else if("exercise".equals(type)) {
                        typeOf = WikiExercise.class;
                    } else if("collection".equals(type)) {
                        typeOf = WikiCollection.class;
                    } else if("track".equals(type)) {
                        typeOf = WikiCourseTrack.class;
                    } else if("article".equals(type)) {
                        typeOf = WikiArticle.class;
                    } else if("bookmark".equals(type)) {
                        typeOf = Bookmark.class;
                    } else if("book".equals(type)) {
                        typeOf = Book.class;
                    } else if("wikipremiumtoken".equals(type)) {
                        typeOf = WikiPremiumToken.class;
                    } else {
                        // An unknown or missing type yields null, so deserializeFromJson returns
                        // null rather than a plain Model.
                        return null;
                    }

                    return context.deserialize(json, typeOf);
                }
            });
            gson = gsonBuilder.create();
        }
        return gson;
    }

    public String serializeToJson() {
        return serializeToJson(this);
    }

    public static String serializeToJson(Model model) {
        return getGson().toJson(model);
    }

    /**
     * Example: JSON holding "mTypeName":"solution" comes back as a Solution, which the caller must
     * cast.
     */
    public static Model deserializeFromJson(String json) {
        return getGson().fromJson(json, Model.class);
    }

    /**
     * Subclasses override this. The deserializer rebuilds a subclass only if this value is one of
     * its listed type strings.
     */
    protected String getDefaultType(){
        return "model";
    }
}
