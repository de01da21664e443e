/*
 * Plain Jackson-mapped error payload with a code, message, title and list of targets. It is not a
 * Realm object, and GenericResponse holds one as its errors field.
 */
package com.valbeto.valbeto.models.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class WSResponse
{
    @JsonProperty("code")
    private String mCode;

    @JsonProperty("message")
    private String mMessage;

    @JsonProperty("targets")
    private List<String> mTargets;

    @JsonProperty("title")
    private String mTitle;

    private static final String JSON_FIELD_CODE = "code";

    private static final String JSON_FIELD_MESSAGE = "message";

    private static final String JSON_FIELD_TITLE = "title";

    private static final String JSON_FIELD_TARGETS = "targets";

    public String getCode()
    {
        return this.mCode;
    }

    public String getMessage()
    {
        return this.mMessage;
    }

    /**
     * Returns the list as Jackson built it, or null when the JSON had no targets key.
     */
    public List<String> getTargets()
    {
        return this.mTargets;
    }

    public String getTitle()
    {
        return this.mTitle;
    }
}
