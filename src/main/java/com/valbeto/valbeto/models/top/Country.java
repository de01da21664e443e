/*
 * Holds one country record that Jackson fills from the JSON keys id, name, ISO2 and allMoved.
 * Realm stores it with id as its primary key, and it is Serializable so it can be passed whole
 * between components.
 */
package com.valbeto.valbeto.models.top;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Country extends RealmObject implements Serializable {
  /**
   * Realm treats this id as the primary key, so it must be unique among stored countries.
   */
  @PrimaryKey
  @JsonProperty("id")
  private String id;
  @JsonProperty("name")
  private String name;
  @JsonProperty("ISO2")
  private String iso2;
  @JsonProperty("allMoved")
  private boolean allMoved;

  public boolean getAllMoved() {
    return allMoved;
  }

  public String getId() {
    return id;
  }

  public String getIso2() {
    return iso2;
  }

  public String getName() {
    return name;
  }

  public void setAllMoved(boolean allMoved) {
    this.allMoved = allMoved;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIso2(String iso2) {
    this.iso2 = iso2;
  }

  public void setName(String name) {
    this.name = name;
  }
}
