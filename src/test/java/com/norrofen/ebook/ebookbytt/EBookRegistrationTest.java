/*
 * Checks the offline validation messages of eBookRegistration and the accept and reject rules of
 * ValidateIt, with no server. The first test fills the three fields row by row and expects the
 * message of the first check that fails. That fixes the check order: name, mobile present, mobile
 * valid, email present, email valid. After those rows, the verify button with an empty code field
 * gives its own message.
 */
package com.norrofen.ebook.ebookbytt;

import static com.norrofen.ebook.ebookbytt.AppHost.text;
import static com.norrofen.ebook.ebookbytt.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EBookRegistrationTest {

    @Test
    public void eachEmptyOrInvalidFieldHasItsMessage() {
        eBookRegistration reg = Robolectric.buildActivity(eBookRegistration.class).setup().get();
        // Each row makes one more field valid than the row before, so the expected message names
        // the next check in order. For example, 98765abcde fails the mobile check before the empty
        // email is looked at.
        String[][] cases = {
                // name, mobile, email, message
                {"", "", "", "Please enter a name"},
                {"Ann", "", "", "Please enter a mobile no"},
                {"Ann", "98765", "", "Please enter a valid mobile no"},
                {"Ann", "98765abcde", "", "Please enter a valid mobile no"},
                {"Ann", "9876543210", "", "Please enter a email"},
                {"Ann", "9876543210", "ann@", "Please enter a valid email"},
        };
        for (String[] c : cases) {
            type(reg, R.id.txtName, c[0]);
            type(reg, R.id.txtMobileNo, c[1]);
            type(reg, R.id.txtEmail, c[2]);
            reg.findViewById(R.id.btnRegisterInfo).performClick();
            assertEquals(c[3], text(reg, R.id.tvRegText));
        }
        // The code field was never typed into, so verifying asks for the code rather than checking
        // it.
        reg.findViewById(R.id.btnVerifyNSignIn).performClick();
        assertEquals("Please enter a verification code", text(reg, R.id.tvRegText));
    }

    @Test
    public void validateItRules() {
        // Spaces and a leading plus are accepted as part of a phone number.
        for (String mobile : new String[]{"9876543210", "+919876543210", "022 2345 6789"}) {
            assertTrue(mobile, ValidateIt.isValidMobile(mobile));
        }
        for (String mobile : new String[]{"", "98x76543210", "call me"}) {
            assertFalse(mobile, ValidateIt.isValidMobile(mobile));
        }
        for (String mail : new String[]{"ann@example.com", "a.lee+books@mail.example.co.in"}) {
            assertTrue(mail, ValidateIt.isValidMail(mail));
        }
        // Rejected: no at sign, no local part, no domain, a domain without a dot (ann@example),
        // and a space in the local part.
        for (String mail : new String[]{"", "ann", "ann@", "@example.com", "ann@example", "ann lee@example.com"}) {
            assertFalse(mail, ValidateIt.isValidMail(mail));
        }
    }
}
