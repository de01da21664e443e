package com.valbeto.valbeto.helpers;

import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helper around one shared Jackson mapper; parse failures are logged and never thrown to
 * the caller.
 */
public class ParserJacksonHelper {

    public ParserJacksonHelper() {
    }

    private final static String TAG = ParserJacksonHelper.class.getSimpleName();

    /**
     * One mapper serves every call; the static block configures it when the class loads, before
     * any parse can run.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // JSON fields with no matching property are skipped instead of failing the whole parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * @param jsonString     Chaine de caractere json que l'on souhaite parser
     * @param businessObject class type de valeur de retour
     */
    public static <TBusinessObject> TBusinessObject parse(Class<TBusinessObject> businessObject, String jsonString) {
        // Stays null when either argument is null or parsing fails, so callers must check for
        // null.
        TBusinessObject uneValue = null;
        if (businessObject != null && jsonString != null) {
            try {
                uneValue = mapper.readValue(jsonString, businessObject);
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        return uneValue;
    }

    /**
     * @param jsonString    json contenant la liste des nodes
     * @param businessClass Class du business de chaque node
     * @return un list remplie par les nodes au bonne class ou empty
     */
    public static <TBusinessObject> List<TBusinessObject> parseListNode(Class<TBusinessObject> businessClass,String jsonString) {
        try {
            // The element type is given explicitly; reading into plain List.class would yield maps
            // instead of business objects.
            CollectionType javaType = mapper.getTypeFactory().constructCollectionType(List.class,businessClass);
            return mapper.readValue(jsonString,javaType);
        } catch (IOException e) {
            Log.w(TAG, "Json string " + jsonString, e);
        }
        // On a parse failure the caller gets a new empty list, never null.
        return new ArrayList<>();
    }
}
