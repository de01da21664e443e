/*
 * Checks which type each Profile constructor leaves, and that equals and hashCode tell profiles
 * apart well enough to keep them in a HashSet.
 */
package com.valbeto.valbeto.models.profileWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProfileTest {

    @Test
    public void aProfileWithoutTypeHasNone() {
        assertNull(new Profile().getType());
        assertEquals(Profile.Type.ESBProfileTypeFacebookFriend, new Profile("1001", "Dana").getType());
    }

    @Test
    public void facebookFriendsWithoutUserIdCanBeComparedAndKeptInASet() {
        Profile dana = new Profile("1001", "Dana");
        Profile eve = new Profile("1002", "Eve");
        Profile alice = new Profile();
        alice.setIdUser("1");
        Set<Profile> friends = new HashSet<>(Arrays.asList(dana, eve, alice));
        // Three distinct entries: two friends built only by the two-argument constructor and one
        // profile with just a user id.
        assertEquals(3, friends.size());
        assertTrue(friends.contains(dana));
        assertFalse(dana.equals(alice));
        assertFalse(dana.equals(eve));
    }
}
