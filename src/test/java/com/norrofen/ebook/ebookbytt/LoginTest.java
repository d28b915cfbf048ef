package com.norrofen.ebook.ebookbytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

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
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        new DBHelper(login).insertLoginData(7);
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(myEbooks.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(myEbooks.class, next).setup();
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInAsksForEachEmptyFieldAndRegisterOpensRegistration() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextView message = (TextView) login.findViewById(R.id.tvLoginText);
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter a username", message.getText().toString());
        ((EditText) login.findViewById(R.id.txtUsername)).setText("9000000001");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Please enter a password", message.getText().toString());

        login.findViewById(R.id.btnRegister).performClick();
        assertEquals(eBookRegistration.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
