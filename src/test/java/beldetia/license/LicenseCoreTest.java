/*
 * Tests the license core through its public classes: how the expiration date sets a license's
 * state, how files are parsed into license blocks, the reader's error messages, which files in the
 * default folder count as installed, installing with warnings, the product and plugin lists, and
 * the remote client's connection check. LicenseReader, LicenseHandler and LicenseExceptionHandler
 * are reached through getInstance, and the default license folder outlives each test, so every
 * test starts by emptying that folder and clearing the reader.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCoreTest {

    /**
     * A fresh directory for each test, holding source files that must not count as installed;
     * installed files go to TestLicenses.folder() instead.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void reset() throws IOException {
        // Without this, licenses read or copied by an earlier test would still be held by the
        // shared reader and would change the counts asserted here.
        TestLicenses.reset();
    }

    @Test
    void validationStateFollowsTheExpirationDate() {
        // The warning window includes both today (0) and day 30, so 31 is the first VALID value; a
        // license with no Expiration Date field at all counts as VALID, not as an error.
        assertEquals(LicenseValidationState.EXPIRED, state(-1));
        assertEquals(LicenseValidationState.ABOUT_TO_EXPIRE, state(0));
        assertEquals(LicenseValidationState.ABOUT_TO_EXPIRE, state(30));
        assertEquals(LicenseValidationState.VALID, state(31));
        assertEquals(LicenseValidationState.VALID, new License(Map.of("Software", "Calculator")).getValidationState());
    }

    /**
     * Builds a License straight from a one-field map; LocalDate.toString gives the yyyy-MM-dd
     * form, and the date is relative to today so the test does not age.
     */
    private static LicenseValidationState state(int expiresInDays) {
        return new License(Map.of("Expiration Date", java.time.LocalDate.now().plusDays(expiresInDays).toString()))
                .getValidationState();
    }

    @Test
    void readsEachBlockAsALicense() throws Exception {
        // Each block from license() ends in a newline, and write joins blocks with another, so a
        // blank line separates the two blocks; the second block has no Licensee and no Comment.
        Path file = TestLicenses.write(dir, "two.cxl", TestLicenses.license("Calculator", 100),
                "Software: Unit Converter\nNumber of Users: 5\nRestriction: Site A\n");
        List<License> licenses = LicenseReader.getInstance().readLicensesFromFile(file.toString());
        assertEquals(2, licenses.size());
        assertEquals("Test Ltd", licenses.get(0).getLicensee());
        // Field values come back as strings: "Number of Users" through getLicensedUnitCount and
        // "Restriction" through getRestrictions.
        assertEquals("5", licenses.get(1).getLicensedUnitCount());
        assertEquals("Site A", licenses.get(1).getRestrictions());
        // A field the block does not contain gives an empty string, not null.
        assertEquals("", licenses.get(1).getFieldValue("Comment"));
    }

    @Test
    void readerRejectsWhatItCannotUse() throws Exception {
        // Each case pairs a bad input with a piece of the expected message: a path that does not
        // exist, an empty path, a line with no colon (reported by its 1-based number, here 2), a
        // block with no Software field, and a date not written as yyyy-MM-dd.
        assertReadError(dir.resolve("missing.cxl").toString(), "not found");
        assertReadError("", "No license file");
        assertReadError(TestLicenses.write(dir, "a.cxl", "Software: Calculator\nno colon here\n").toString(), "Line 2");
        assertReadError(TestLicenses.write(dir, "b.cxl", "Licensee: Test Ltd\n").toString(), "no Software");
        assertReadError(TestLicenses.write(dir, "c.cxl", "Software: Calculator\nExpiration Date: 31.12.2030\n").toString(),
                "yyyy-MM-dd");
    }

    private static void assertReadError(String path, String messagePart) {
        // The check uses contains, so the messages may carry more text, such as the path; the full
        // message is passed in as the failure text.
        LicenseProcessingException e = assertThrows(LicenseProcessingException.class,
                () -> LicenseReader.getInstance().readLicensesFromFile(path));
        assertTrue(e.getMessage().contains(messagePart), e.getMessage());
    }

    @Test
    void installedLicensesAreTheLicenseFilesOfTheFolder() throws Exception {
        LicenseReader reader = LicenseReader.getInstance();
        // With an empty folder, the problem message names the missing file and the last path is
        // the folder itself.
        assertEquals("No license file was found", LicenseExceptionHandler.getInstance().getProblemMessage());
        assertEquals(reader.getDefaultLicensePath(), reader.getLastLicensePath());
        Path cxl = TestLicenses.write(TestLicenses.folder(), "a.cxl", TestLicenses.license("Calculator", 10));
        Path dat = TestLicenses.write(TestLicenses.folder(), "b.dat", TestLicenses.license("Graph Plotter", -5));
        // Only .cxl and .dat files are read, so d.txt is ignored; the malformed c.cxl is skipped
        // rather than failing the whole read, which leaves two licenses.
        TestLicenses.write(TestLicenses.folder(), "c.cxl", "malformed\n");
        TestLicenses.write(TestLicenses.folder(), "d.txt", TestLicenses.license("Unit Converter", 10));
        // The files were written after the reader was cleared in reset, so it must be cleared
        // again to read the folder anew.
        reader.clear();

        // The count includes the Graph Plotter license that expired five days ago, and a null
        // product gives an empty list.
        assertEquals(2, LicenseProvider.getAvailableLicenses().size());
        assertEquals(1, LicenseProvider.getAvailableLicenses("Calculator").size());
        assertTrue(LicenseProvider.getAvailableLicenses(null).isEmpty());
        // The full path joins the files that were read, with File.pathSeparator, in the order
        // a.cxl then b.dat; the last path is b.dat, the last of them.
        assertEquals(cxl + java.io.File.pathSeparator + dat, reader.getFullLicensePath());
        assertEquals(dat.toString(), reader.getLastLicensePath());
        // Calculator expires in 10 days, which is inside the 30-day window; Graph Plotter has
        // already expired, and that does not count as about to expire.
        assertTrue(reader.isAboutToExpire("Calculator"));
        assertFalse(reader.isAboutToExpire("Graph Plotter"));
        assertEquals("No valid license was found", LicenseExceptionHandler.getInstance().getProblemMessage());
    }

    @Test
    void installCopiesNewLicensesAndWarnsOfKnownAndExpiredOnes() throws Exception {
        // The folder already holds a calc.cxl with Calculator, and the source file of the same
        // name adds that Calculator again plus a Graph Plotter that expired yesterday.
        TestLicenses.write(TestLicenses.folder(), "calc.cxl", TestLicenses.license("Calculator", 100));
        Path file = TestLicenses.write(dir, "calc.cxl", TestLicenses.license("Calculator", 100),
                TestLicenses.license("Graph Plotter", -1));

        String warning = LicenseManagerTool.install(file.toString());
        assertTrue(warning.contains("Already installed: Calculator"), warning);
        assertTrue(warning.contains("Expired: Graph Plotter"), warning);
        // Only Graph Plotter is new, though it is expired; the copy is saved as 1-calc.cxl because
        // calc.cxl is taken.
        assertEquals(List.of("Graph Plotter"), LicenseManagerTool.getNewLicenses().stream().map(License::getSoftware).toList());
        assertTrue(Files.exists(TestLicenses.folder().resolve("1-calc.cxl")));
        // Refresh lets the provider see the copied file: the old Calculator plus the copy's
        // Calculator and Graph Plotter give 3.
        LicenseHandler.getInstance().refresh();
        assertEquals(3, LicenseProvider.getAvailableLicenses().size());

        // A second install finds nothing new, so no new licenses are listed and no 2-calc.cxl is
        // written.
        LicenseManagerTool.install(file.toString());
        assertTrue(LicenseManagerTool.getNewLicenses().isEmpty());
        assertFalse(Files.exists(TestLicenses.folder().resolve("2-calc.cxl")));
    }

    @Test
    void productListHasThePluginsOnlyWhenAskedFor() {
        LicenseHandler handler = LicenseHandler.getInstance();
        // Without plugins only Calculator is listed; with them the two plugins follow in this
        // order, and getPluginList gives the plugins alone.
        assertEquals(List.of("Calculator"), handler.getProductList(false));
        assertEquals(List.of("Calculator", "Graph Plotter", "Unit Converter"), handler.getProductList(true));
        assertEquals(List.of("Graph Plotter", "Unit Converter"), handler.getPluginList());
    }

    @Test
    void checkConnectionAcceptsOnlyAnAnswerOf200() throws Exception {
        // Port 0 lets the system pick a free port; the handler reads the key from the request
        // body, echoes it as "key <body>" and answers 200 only for "good".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String key = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = ("key " + key).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(key.equals("good") ? 200 : 403, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            RemoteLicenseClient client = new RemoteLicenseClient("http://127.0.0.1:" + server.getAddress().getPort());
            client.checkConnection("good");
            // A status other than 200 gives an IOException whose message holds both the status
            // code and the response body.
            IOException refused = assertThrows(IOException.class, () -> client.checkConnection("bad"));
            assertTrue(refused.getMessage().contains("403") && refused.getMessage().contains("key bad"), refused.getMessage());
        } finally {
            // Stopped in finally so the server's thread ends even if an assertion fails.
            server.stop(0);
        }
        int closedPort;
        // Binding port 0 and closing the socket yields a port that is most likely free, so the
        // client finds nothing listening there and reports "Cannot connect".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        IOException closed = assertThrows(IOException.class,
                () -> new RemoteLicenseClient("http://127.0.0.1:" + closedPort).checkConnection("good"));
        assertTrue(closed.getMessage().contains("Cannot connect"), closed.getMessage());
    }
}
