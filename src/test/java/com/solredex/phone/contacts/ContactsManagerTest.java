/*
 * Checks how ContactsManager loads the contacts put into the device's ContactsProvider, marks as
 * app users those the BackendServer has registered, matches numbers across national and
 * international forms, searches by name or digits, and reloads after deletions. Creating
 * LinphoneService makes LinphoneContext build the manager. A listener counts finished loads, and
 * `awaitUpdate` runs the main looper until that count passes a value read beforehand, because
 * loads finish asynchronously.
 */
package com.solredex.phone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;

import com.solredex.phone.LinphoneContext;
import com.solredex.phone.backend.BackendServer;
import com.solredex.phone.service.LinphoneService;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import host.contacts.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The device contacts as LinphoneContext loads them, with the app users among them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger updates = new AtomicInteger();
    private ServiceController<LinphoneService> service;
    private ContactsManager contacts;
    private String aliceId;
    private String bobId;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Only Alice is registered with the backend, so she alone should come back as an app user.
        BackendServer.registerUser("254712345678", "Alice", "phone-1", BigDecimal.ZERO);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        aliceId = ContactsProvider.addContact(app.getContentResolver(), "Alice", "+254 712 345 678");
        bobId = ContactsProvider.addContact(app.getContentResolver(), "Bob", "0723 000 111");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        service = Robolectric.buildService(LinphoneService.class).create();
        contacts = LinphoneContext.instance().getContactsManager();
        // Each finished load bumps `updates`; the first load is awaited before any test runs.
        contacts.addContactsListener(updates::incrementAndGet);
        awaitUpdate(0);
    }

    @After
    public void tearDown() {
        service.destroy();
        BackendServer.stop();
    }

    /** Runs the main looper until the listeners have heard of more than `seen` loads. */
    private void awaitUpdate(int seen) throws InterruptedException {
        // At most 3000 rounds of 10 ms, about 30 s.
        for (int i = 0; i < 3000 && updates.get() <= seen; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no contacts update", updates.get() > seen);
    }

    @Test
    public void deviceContactsLoadWithTheAppUsersAmongThem() {
        assertEquals(2, contacts.getContacts().size());
        assertEquals(1, contacts.getSolredexContacts().size());
        assertEquals("Alice", contacts.getSolredexContacts().get(0).getFullName());
        // Numbers are kept with spaces removed: "0723 000 111" is listed as "0723000111".
        assertTrue(contacts.getNumbers().contains("0723000111"));
    }

    @Test
    public void numberSavedInNationalFormIsFoundInInternationalForm() throws InterruptedException {
        // Bob was saved as "0723 000 111" yet is found by the international 254723000111.
        assertEquals("Bob", contacts.findContactFromPhoneNumber("254723000111").getFullName());
        assertEquals("Alice", contacts.findContactFromPhoneNumber("254712345678").getFullName());
        assertNull(contacts.findContactFromPhoneNumber("254799999999"));

        // saved with the three-zero international prefix: the same number as with a plus
        int seen = updates.get();
        ContactsProvider.addContact(app.getContentResolver(), "Carol", "000 254 733 222 111");
        awaitUpdate(seen);
        PhoneNumber carol = contacts.findContactFromPhoneNumber("254733222111").getPhoneNumbers().get(0);
        // A set holding one element shows PhoneNumber equality treats both forms as the same
        // number.
        assertEquals(1, new HashSet<>(List.of(carol, new PhoneNumber("+254 733 222 111"))).size());
    }

    @Test
    public void searchMatchesNameOrDigits() {
        assertEquals("Bob", contacts.getContactsByInput("bO").get(0).getFullName());
        assertEquals("Bob", contacts.getContactsByInput("723 000").get(0).getFullName());
        // Bob is not a registered user, so the app-user search finds nothing.
        assertTrue(contacts.getSolredexContactsByInput("Bob").isEmpty());
    }

    @Test
    public void deletedContactsAreGoneOnceTheObserverReloadsDownToTheLastOne() throws InterruptedException {
        int seen = updates.get();
        // A deletion shows only after the reload the provider change triggers.
        contacts.delete(bobId);
        awaitUpdate(seen);
        assertEquals(1, contacts.getContacts().size());
        assertTrue(contacts.getContactsByInput("Bob").isEmpty());

        // with no number left there is nothing to ask the server, yet the list is still updated
        seen = updates.get();
        // Deleting the last contact leaves no number, yet a load is still reported and the list
        // ends up empty.
        contacts.delete(aliceId);
        awaitUpdate(seen);
        assertTrue(contacts.getContacts().isEmpty());
    }
}
