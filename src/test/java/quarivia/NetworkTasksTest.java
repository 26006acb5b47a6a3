/*
 * Runs the network tasks of AsyncTaskThread against local DNS, contact and licence servers that
 * are started once for the class. A PhoneCore subclass collects notifications in a list, and a
 * SipStack subclass records restart and raiseEvent calls instead of acting on them, so the tests
 * assert on what would have been sent or triggered. Each task is created with its string and int
 * parameters, joined for up to 15 s, and checked through its answer field and the core's lookup
 * state.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ContactServerStub;
import stubs.DnsStub;
import stubs.LicenseServerStub;

class NetworkTasksTest {
    static DnsStub dns;
    static ContactServerStub contacts;
    static LicenseServerStub licence;

    /**
     * Collects each notification in order, in a list that task threads can safely append to.
     */
    static class Core extends PhoneCore {
        final List<String> notes = new CopyOnWriteArrayList<>();

        @Override
        void sendNotification(String text) {
            notes.add(text);
        }
    }

    /**
     * Records restarts and events as strings such as "restart true 1", so no real reconnect
     * happens.
     */
    static class Stack extends SipStack {
        final List<String> calls = new CopyOnWriteArrayList<>();

        Stack(PhoneCore core) {
            super(core);
        }

        @Override
        void restart(boolean force, int reason) {
            calls.add("restart " + force + " " + reason);
        }

        @Override
        void raiseEvent(int type, Object obj, int line, String s1, String s2) {
            calls.add("event " + type);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        dns = new DnsStub(0);
        dns.start();
        // There are two SRV records for one name: priority 0 wins over 10, so lookups answer
        // a.test:5062, and only a.test has an A record.
        dns.add("SRV", "_sips._tcp.sip.test", "10 5 5061 b.test.");
        dns.add("SRV", "_sips._tcp.sip.test", "0 1 5062 a.test.");
        dns.add("A", "a.test", "127.0.0.2");
        contacts = new ContactServerStub(0);
        licence = new LicenseServerStub(0);
    }

    @AfterAll
    static void stop() {
        dns.close();
        contacts.close();
        licence.close();
    }

    static Core core() {
        Core c = new Core();
        // altDnsResolver 1 sends queries to the DNS stub at this address instead of the system
        // resolver.
        c.dnsServer = "127.0.0.1:" + dns.port();
        c.altDnsResolver = 1;
        return c;
    }

    static AsyncTaskThread run(PhoneCore c, int type, String p1s, String p2s, int p1i) throws Exception {
        AsyncTaskThread t = new AsyncTaskThread(c, type, p1s, p2s, p1i);
        t.join(15000);
        assertFalse(t.isAlive());
        return t;
    }

    @Test
    void dnsLookupTasks() throws Exception {
        Core c = core();
        assertEquals("a.test:5062", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_SRV, "_sips._tcp.sip.test", "", 2000).answer);
        assertEquals("a.test:5062", c.lastSrvAnswer);
        assertEquals(1, c.srvAnswerReady);
        // A name with no record answers "-".
        assertEquals("-", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_SRV, "_sips._tcp.none.test", "", 2000).answer);

        assertEquals("127.0.0.2", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "a.test", "", 2000).answer);
        assertEquals(1, c.aAnswerReady);
        assertEquals("-", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "none.test", "", 2000).answer);
        assertEquals("none.test", c.lastAQuery);
        assertEquals("-", c.lastAAnswer);
        // Once the lookups end, the running list is back to ";" and both counters are 0.
        assertEquals(";", c.runningDnsLookups);
        assertEquals(0, c.aLookupsRunning + c.srvLookupsRunning);

        // a cached answer stays until a forced lookup
        dns.records.remove("A a.test");
        dns.add("A", "a.test", "127.0.0.3");
        assertEquals("127.0.0.2", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "a.test", "", 2000).answer);
        assertEquals("127.0.0.3", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "a.test", "forced", 2000).answer);
        dns.records.remove("A a.test");
        dns.add("A", "a.test", "127.0.0.2");

        // the system resolver; an empty name is skipped
        c.altDnsResolver = 0;
        assertEquals("127.0.0.1", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "localhost", "", 5000).answer);
        // An empty name answers "" and leaves lastAQuery at the previous query.
        assertEquals("", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_A, "", "", 0).answer);
        assertEquals("localhost", c.lastAQuery);
    }

    @Test
    void serverAddressChangeRestartsWithBackoff() throws Exception {
        Core c = core();
        Stack st = new Stack(c);
        c.sipStack = st;
        // preInit sets up st.session, whose host the lookups below update.
        st.preInit();
        c.settings.serveraddr = "sip.test";
        c.sipStatus = 2;
        c.isRegistered = true;
        // the first address is taken as it is
        assertEquals("127.0.0.2", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_G, "sip.test", "", 5060).answer);
        assertEquals("127.0.0.2", c.getCurrentAddress("sip.test", false));
        assertEquals(5062, c.settings.serverport);
        assertTrue(st.calls.isEmpty());

        dns.add("A", "c.test", "127.0.0.4");
        dns.add("SRV", "_sips._tcp.sip.test", "0 9 5063 c.test");
        run(c, AsyncTaskThread.MATASK_DNSLOOKUP_G, "sip.test", "forced", 5060);
        assertEquals("127.0.0.4", c.getCurrentAddress("sip.test", false));
        assertEquals("127.0.0.4", st.session.host);
        assertEquals(List.of("restart true 1"), st.calls);
        assertEquals(6, c.registerProgress);
        assertTrue(c.resolvedServers.contains(",sip.test,"));

        // a second change within a minute is applied without a restart
        dns.records.get("SRV _sips._tcp.sip.test").remove("0 9 5063 c.test");
        run(c, AsyncTaskThread.MATASK_DNSLOOKUP_G, "sip.test", "forced", 5060);
        assertEquals("127.0.0.2", st.session.host);
        assertEquals(1, st.calls.size());

        // a changed address of a host that is not the SIP server is not taken
        c.updateServerAddress("a.test", "127.0.0.9", true);
        assertEquals("127.0.0.2", run(c, AsyncTaskThread.MATASK_DNSLOOKUP_G, "a.test", "", 5070).answer);
        assertEquals("127.0.0.9", c.getCurrentAddress("a.test", false));
    }

    @Test
    void httpAndContactRequests() throws Exception {
        Core c = core();
        String base = "http://127.0.0.1:" + contacts.port();
        contacts.contacts.put("alice", "online");
        contacts.contacts.put("carol", "away");
        // Only names the server knows come back: bob is asked for but absent, and carol is known
        // but not asked. The answer also goes out as an ANSWER note with the request URL.
        assertEquals("alice:online", run(c, AsyncTaskThread.MATASK_HTTPREQ, base + "/contacts", "alice,bob", 0).answer);
        assertEquals("ANSWER,RESULT:alice:online, REQUEST:" + base + "/contacts,EOFANSWER", c.notes.get(0));
        // A path that gives no answers yields this error text.
        assertEquals("ERROR: no answers", run(c, AsyncTaskThread.MATASK_HTTPREQ, base + "/none", "", 0).answer);

        Stack st = new Stack(c);
        c.sipStack = st;
        c.contactListServer = base + "/contacts";
        c.contactList = "alice,bob,carol";
        c.checkContactsOnServer = true;
        // With checkContactsOnServer set, the contact request splits the list into existing and
        // missing names, sends SERVERCONTACTS as the third note and raises event 27 once.
        run(c, AsyncTaskThread.MATASK_APIREQ, c.contactList, "", 0);
        assertEquals("SERVERCONTACTS,alice:online,carol:away", c.notes.get(2));
        assertEquals(",alice,carol,", c.existingContacts);
        assertEquals(",bob,", c.missingContacts);
        assertEquals(List.of("event 27"), st.calls);
    }

    @Test
    void localAddressAndGeo() throws Exception {
        Core c = core();
        run(c, AsyncTaskThread.MATASK_LOCALIPFROMGOO, "", "", 0);
        assertEquals("-", c.localIpFromGoogle);
        c.probeHost = "127.0.0.1";
        assertEquals("127.0.0.1", run(c, AsyncTaskThread.MATASK_LOCALIPFROMGOO, "", "", 0).answer);
        assertEquals(0, c.localIpLookupsRunning);

        contacts.locations.put("127.0.0.1", "Testville");
        c.geoServer = "http://127.0.0.1:" + contacts.port() + "/geo";
        run(c, AsyncTaskThread.MATASK_CHECKGEO, "", "", 0);
        assertEquals("Testville", c.geoLocation);
    }

    @Test
    void licenceStaysRefused() throws Exception {
        Core c = core();
        // Without a licence server, the check fails at once with its own error text.
        run(c, AsyncTaskThread.MATASK_CHECKLICENSE, "", "", 0);
        assertFalse(c.licensed.get());
        assertEquals("no licence server set", c.licenseError);

        c.licenseServer = "http://127.0.0.1:" + licence.port() + "/check";
        // The key is trimmed before it is stored; the stub refuses it, which yields exactly one
        // LICENSE,ERROR note.
        run(c, AsyncTaskThread.MATASK_USERLICENSEKEYINPUT, " K-1 ", "", 0);
        assertEquals("K-1", c.licenseKey);
        assertFalse(c.licensed.get());
        assertEquals(List.of("LICENSE,ERROR,key not valid: K-1"), c.notes);
        // Displaying the error adds one more note.
        run(c, AsyncTaskThread.MATASK_LCCERRDSPLAY, "", "", 0);
        assertEquals(2, c.notes.size());
    }
}
