/*
 * Tests the start screen of Login with no server. With no stored login it stays on the sign-in
 * form; once DBHelper holds a login row, a new Login starts myEbooks and finishes itself. It also
 * checks that the empty-field messages come in order, username before password, and that the
 * register button opens eBookRegistration.
 */
package com.norrofen.ebook.ebookbytt;

import static com.norrofen.ebook.ebookbytt.AppHost.text;
import static com.norrofen.ebook.ebookbytt.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void startShowsSignInThenGoesOnOnceLoggedIn() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
        // A first launch with nothing stored starts no other screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        // Stores a login row with the value 7 in the app database, which the next Login reads when
        // it is created.
        new DBHelper(login).insertLoginData(7);
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(myEbooks.class.getName(), next.getComponent().getClassName());
        // Builds myEbooks from the captured intent, which checks that the intent Login passes is
        // enough to start it.
        Robolectric.buildActivity(myEbooks.class, next).setup();
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInAsksForEachEmptyFieldAndRegisterOpensRegistration() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter a username", text(login, R.id.tvLoginText));
        // With the username filled and the password still empty, the message moves on to the
        // password.
        type(login, R.id.txtUsername, "9000000001");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter a password", text(login, R.id.tvLoginText));

        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(eBookRegistration.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
