/*
 * Upgrades the stored Realm schema step by step: version 0 gains a string typeDescription on
 * Profile, and version 1 makes idParticipant, idShow and computedId the primary keys of their
 * classes.
 */
package com.valbeto.valbeto.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class ESBRealmMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm dynamicRealm, long oldVersion, long newVersion) {

        RealmSchema schema = dynamicRealm.getSchema();

        // DynamicRealm exposes an editable schema
        if (oldVersion == 0) {
            schema.get("Profile")
                    .addField("typeDescription", String.class);
            // Incrementing lets a version-0 database continue into the next step in the same call.
            oldVersion++;
        }

        if (oldVersion == 1) {

            schema.get("Participant")
                    .addPrimaryKey("idParticipant");

            schema.get("Show")
                    .addPrimaryKey("idShow");

            schema.get("Point")
                    .addPrimaryKey("computedId");
        }

    }
}
