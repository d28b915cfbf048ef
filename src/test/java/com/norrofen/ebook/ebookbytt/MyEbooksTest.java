/*
 * Checks myEbooks with an empty database. The list is empty, the add icon toggles the hidden top
 * section, and the options menu shows Settings and consumes its selection. Download with an empty
 * security code shows a prompt.
 */
package com.norrofen.ebook.ebookbytt;

import static com.norrofen.ebook.ebookbytt.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MyEbooksTest {

    @Test
    public void opensEmptyWithAddToggleSettingsAndCodeCheck() {
        myEbooks books = Robolectric.buildActivity(myEbooks.class).setup().get();
        assertEquals(0, ((ListView) books.findViewById(R.id.lst)).getAdapter().getCount());
        View topsection = books.findViewById(R.id.topsection);
        assertEquals(View.GONE, topsection.getVisibility());
        // Each click flips the section between GONE and VISIBLE.
        books.findViewById(R.id.imgAdd).performClick();
        assertEquals(View.VISIBLE, topsection.getVisibility());
        books.findViewById(R.id.imgAdd).performClick();
        assertEquals(View.GONE, topsection.getVisibility());

        RoboMenu menu = new RoboMenu(books);
        books.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // A true return means the activity handled the item itself.
        assertTrue(books.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

        books.findViewById(R.id.btnDownload).performClick();
        assertEquals("Please enter a security code", text(books, R.id.tvText));
    }
}
