/*
 * Holds a named list of participant strings that Jackson reads from JSON and Realm stores under
 * its id.
 */
package com.valbeto.valbeto.models.top;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MyTop extends RealmObject {
  @PrimaryKey
  @JsonProperty("id")
  private String id;
  @JsonProperty("participants")
  private RealmList<String> participants;
  @JsonProperty("name")
  private String name;


  public MyTop() {
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Copies the participants into a plain array sized to the list; a null list gives an empty array
   * instead of null.
   */
  public String[] getParticipantArray() {
    String[] participantArray = new String[0];
    if (participants != null) {
      participantArray = new String[participants.size()];
      participants.toArray(participantArray);
    }
    return participantArray;
  }

  public RealmList<String> getParticipants() {
    // When the field is null this returns a fresh list that is not attached to the object, so
    // items added to it are not kept.
    return participants != null ? participants : new RealmList<String>();
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setParticipants(RealmList<String> participants) {
    this.participants = participants;
  }
}
