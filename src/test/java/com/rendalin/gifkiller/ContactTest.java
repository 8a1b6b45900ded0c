/*
 * Checks the contact entry of MAct's navigation drawer. Its dialog lists rows: one sends feedback
 * through a mail chooser and another opens a QQ group link. openContact selects the menu item
 * directly and returns the list that is the first child of the dialog's bindLayout, so each call
 * opens a fresh dialog.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rendalin.gifkiller.act.MAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class ContactTest {

    static ListView openContact(MAct main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_contact));
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bindLayout)).getChildAt(0);
    }

    @Test
    public void contactSendsMailOrOpensQqGroup() throws Exception {
        AppRun.grantStorage();
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        ListView rows = openContact(main);
        // Row 1 is the mail row; getView with a null convertView builds the row anew so its text
        // can be read.
        assertEquals("Send feedback by e-mail", ((android.widget.TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
        SettingsTest.tap(rows, 1);
        rows.performItemClick(null, 2, 2); // a second tap within 1.2 s
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The quick second tap started nothing, and the first tap closed the dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The first dialog is closed, so the contact dialog is opened again for the QQ row.
        rows = openContact(main);
        SettingsTest.tap(rows, 2);
        Intent qq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qq.getAction());
        // The link uses the mqqopensdkapi scheme, and the group key ends it as a URL-encoded k
        // parameter.
        assertTrue(qq.getDataString(), qq.getData().toString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        assertTrue(qq.getDataString().endsWith("k%3DYOUR_QQ_GROUP_KEY"));
    }
}
