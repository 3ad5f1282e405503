/*
 * Checks property reads that go to a server. Before each test, a PropertyServer serves a temporary
 * copy of stubs/data/properties.xml on a free loopback port, and maynstall.server.url points to
 * it; after the test the server is stopped. Tests change the server's answers by rewriting that
 * copy with editData, and they call enableServerAccess before a read that must see the change.
 * LaunchedTest gives each test a new home directory and empty caches, so every test starts with no
 * disk copy.
 */
package com.privavik.pulse2.client.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.model.Blueprint;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemDefaultScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.model.properties.UserScope;
import com.privavik.pulse2.server.PropertyServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs that talk to the server: the stand-in server runs on loopback on a
 * copy of the sample data.
 */
public class ServerPropertiesTest extends LaunchedTest {

    /**
     * Realm 5 is the realm for which the sample data holds server values.
     */
    private final RealmScope realm = new RealmScope(5);

    private Path data;

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The server reads a copy, so editData never changes the sample file that is checked in.
        data = Files.createTempFile("pulse2-data", ".xml");
        Files.copy(Paths.get("stubs/data/properties.xml"), data, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port, and the next line builds the server URL from
        // the port that was actually bound.
        server = PropertyServer.start(0, data.toFile());
        System.setProperty("maynstall.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Replaces every occurrence of the text in the data copy, which the server reads on its next
     * request.
     */
    private void editData(String from, String to) throws Exception {
        Files.writeString(data, Files.readString(data).replace(from, to));
    }

    @Test
    public void typedReadsFromServer() throws Exception {
        assertEquals("Pulse Server", PropertyServices.getStringProperty("server.name", realm, null));
        // The generic getProperty returns the type of its default, so one key can be read as text,
        // number, boolean, URL or URI, and key case is ignored.
        assertEquals("Pulse Server", PropertyServices.getProperty("SERVER.NAME", realm, "none"));
        assertEquals(Integer.valueOf(10), PropertyServices.getIntegerProperty("max.sessions", realm, null));
        assertEquals(10, PropertyServices.getProperty("max.sessions", realm, 0));
        assertEquals("10", PropertyServices.getPropertyValueAsString("max.sessions", realm));
        assertTrue(PropertyServices.getProperty("sync.enabled", realm, false));
        assertEquals(new URL("https://help.pulse.example/manual"), PropertyServices.getProperty("help.url", realm, (URL)null));
        assertEquals(new URI("https://help.pulse.example/manual"), PropertyServices.getProperty("help.url", realm, (URI)null));
        URI defaultURI = new URI("file:default");
        // bad.url can't be parsed as a URI, so the given default comes back, and with a null URL
        // default the result is null.
        assertEquals(defaultURI, PropertyServices.getProperty("bad.url", realm, defaultURI));
        assertNull(PropertyServices.getProperty("bad.url", realm, (URL)null));
        // The change date is the timestamp 2026-01-02 03:04:05 given by the server for
        // server.name.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20260102030405"), PropertyServices.getModifiedOn("server.name", realm));
        assertTrue(PropertyServices.getPropertyNames(realm).contains("server.name"));
        assertTrue(PropertyServices.hasProperty("Server.Name", realm));
        assertTrue(PropertyServices.isDefinedInScopeHierarchy("server.name", realm));
        // welcome.message is not in the server hierarchy of realm 5, even though reads of it get a
        // translated value elsewhere.
        assertFalse(PropertyServices.isDefinedInScopeHierarchy("welcome.message", realm));

        // Reading text as a number, or a number as a boolean, throws instead of falling back to
        // the default.
        assertThrows(IllegalArgumentException.class, () -> PropertyServices.getIntegerProperty("server.name", realm, null));
        assertThrows(IllegalArgumentException.class, () -> PropertyServices.getBooleanProperty("max.sessions", realm, null));
        // The two-argument string read answers a missing key with the key in angle brackets.
        assertEquals("<missing>", PropertyServices.getStringProperty("missing", realm));
        assertEquals(Boolean.FALSE, PropertyServices.getBooleanProperty("missing", realm, false));
    }

    @Test
    public void everyScopeTypeReachesTheServer() {
        // Each scope type is sent to the server with its own ids; the expected names show the type
        // followed by those ids, and the installer scope adds its name and the blueprint id.
        PropertyScope[] scopes = { new SystemDefaultScope(), new SystemOverrideScope(), realm, new RealmBlueprintScope(7, false),
                new RealmCustomizedBlueprintScope(8, false), new RealmMemberBlueprintScope(9, false),
                new InstallerScope("pulse", new Blueprint(7)), new UserScope(new User(3)) };
        String[] names = { "SYSTEM_DEFAULT", "SYSTEM_OVERRIDE", "REALM 5", "BLUEPRINT 7", "CUSTOMIZED_BLUEPRINT 8",
                "MEMBER_BLUEPRINT 9", "INSTALLER pulse 7", "USER 3" };
        for (int i = 0; i < scopes.length; i++)
            assertEquals(names[i], PropertyServices.getStringProperty("scope.name", scopes[i], null));
    }

    @Test
    public void clientPropertiesDoNotReplaceServerOverrides() {
        // client.name comes from the server at a level above the client properties, so setting the
        // client property does not change the result.
        assertEquals("Pulse", PropertyServices.getStringProperty("product.name", realm, null));
        assertEquals("Server Client", PropertyServices.getStringProperty("client.name", realm, null));
        try {
            PulseClientProperties.setProperty("client.name", "Set Client");
            assertEquals("Server Client", PropertyServices.getStringProperty("client.name", realm, null));
        } finally {
            // Put back to the value of the test client properties file, which PropertyServicesTest
            // expects.
            PulseClientProperties.setProperty("client.name", "Pulse Test Client");
        }
    }

    @Test
    public void diskCacheServesTheLastFetch() throws Exception {
        // The first read fetches from the server and leaves a disk copy with the server's
        // updatedOn of 1000.
        assertEquals("Pulse Server", PropertyServices.getStringProperty("server.name", realm, null));

        // The name changes but updatedOn stays at 1000, so the disk copy is treated as up to date
        // and kept.
        editData("Pulse Server", "Renamed Server");
        PropertyServices.enableServerAccess();
        assertEquals("up to date: kept", "Pulse Server", PropertyServices.getStringProperty("server.name", realm, null));
        // Raising updatedOn to 2000 makes the next read fetch again.
        editData("updatedOn=\"1000\"", "updatedOn=\"2000\"");
        PropertyServices.enableServerAccess();
        assertEquals("newer: fetched", "Renamed Server", PropertyServices.getStringProperty("server.name", realm, null));

        editData("Renamed Server", "Server Again");
        editData("updatedOn=\"2000\"", "updatedOn=\"3000\"");
        // With server access disabled, the read is answered from the disk copy of 2000, even
        // though the server now has 3000.
        PropertyServices.enableServerAccess();
        PropertyServices.disableServerAccess();
        assertEquals("Renamed Server", PropertyServices.getStringProperty("server.name", realm, null));

        // With the server stopped, the read again falls back to the last fetched copy.
        server.stop(0);
        PropertyServices.enableServerAccess();
        assertEquals("Renamed Server", PropertyServices.getStringProperty("server.name", realm, null));
    }

    @Test
    public void imagePropertiesAreCachedOnDisk() throws Exception {
        byte[] logo = Files.readAllBytes(Paths.get("stubs/data/logo.png"));
        assertArrayEquals(logo, PropertyServices.getBinaryProperty("logo", realm, null));
        assertTrue(PropertyServices.isImageProperty("logo", realm));
        assertFalse(PropertyServices.isImageProperty("server.name", realm));
        // BinaryCache keeps fetched images below the home directory, so the cached URL lies in
        // this test's fresh home.
        URL cached = DelegatingPropertyService.getInstance().getBinaryCacheURL("logo", realm);
        assertTrue(cached.getPath().startsWith(System.getProperty("user.home")));
        try (InputStream in = cached.openStream()) {
            assertArrayEquals(logo, in.readAllBytes());
        }
        // A text property asked for as an image throws.
        assertThrows(IllegalArgumentException.class, () -> PropertyServices.getBinaryProperty("server.name", realm, null));

        // The image server announces the full length of the logo but sends only 10 bytes on its
        // first request and then fails, so BinaryCache gets a short or broken download and returns
        // null without moving the partial file into place.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger requests = new AtomicInteger();
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, logo.length);
            exchange.getResponseBody().write(logo, 0, 10);
            exchange.getResponseBody().flush();
            if (requests.getAndIncrement() == 0)
                throw new IOException("connection lost");
            exchange.getResponseBody().write(logo, 10, logo.length - 10);
            exchange.close();
        });
        images.start();
        // The logo is pointed at the image server and updatedOn is raised, so that the new URL is
        // fetched on the next read.
        editData("file:stubs/data/logo.png", "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png");
        editData("updatedOn=\"1000\"", "updatedOn=\"2000\"");
        PropertyServices.enableServerAccess();
        try {
            // This first read meets the broken download, so its result is ignored.
            PropertyServices.getBinaryProperty("logo", realm, null);
            // No finished cache file was written, so the second read downloads again and gets the
            // whole logo.
            assertArrayEquals("a broken download is fetched again", logo, PropertyServices.getBinaryProperty("logo", realm, null));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void loadPropertiesForScopeFromServerThenFromDisk() {
        // The first load fetches from the server and writes the disk copy that the second load
        // uses once the server is stopped.
        assertTrue(PropertyServices.loadPropertiesForScope(realm));
        server.stop(0);
        PropertyServices.enableServerAccess();
        assertTrue(PropertyServices.loadPropertiesForScope(realm));
        assertEquals("Pulse Server", PropertyServices.getStringProperty("server.name", realm, null));
    }

    @Test
    public void orphanedBlueprintNeverAsksTheServer() {
        // The test expects the value of the system override scope rather than that of blueprint 7,
        // since no server request is made for an orphaned blueprint.
        assertEquals("SYSTEM_OVERRIDE", PropertyServices.getStringProperty("scope.name", new RealmBlueprintScope(7, true), null));
    }
}
