/*
 * Common base for web-service responses: Jackson fills it from JSON and Realm can store it. Realm
 * skips errors because of @Ignore, while Jackson still reads them. isOK counts a response as
 * successful when infos is present.
 */
package com.valbeto.valbeto.models.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class GenericResponse extends RealmObject
{
    @JsonProperty("errors")
    @Ignore
    protected WSResponse mErrors;

    @JsonProperty("infos")
    protected String mInfos;

    @JsonProperty("votes")
    protected int mVotes;
    
    @JsonProperty("year")
    protected String mYear;

    public WSResponse getErrors()
    {
        return this.mErrors;
    }

    public String getInfos()
    {
        return this.mInfos;
    }

    public int getVotes()
    {
        return this.mVotes;
    }

    public String getYear()
    {
        return this.mYear;
    }

    /**
     * Only infos is checked here; errors and votes play no part in the result.
     */
    public boolean isOK()
    {
        return (this.mInfos != null);
    }
}
