/*
 * Tests License's generated code and defaults, its chained setters, expiration rounding and
 * parsing, loading from a URL, and the text toString writes. Each test builds fresh License
 * objects, and file-based tests write through the write helper into a per-test temporary folder,
 * then pass the returned URL to load.
 */
package com.prilavia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the jobs of {@link License} and the rules they rest on.
 */
public class LicenseTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the named file in the temporary folder, writes the text, and returns a file URL that
     * load can read; a name used twice in one test makes newFile throw.
     */
    private URL write(String name, String text) throws IOException
    {
        File file = folder.newFile(name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file.toURI().toURL();
    }

    @Test
    public void newLicenseHasCodeAndExpiredDefaults() throws Exception
    {
        // The code is read as hex seconds past the offset subtracted here, so the check allows
        // five seconds between this line and construction.
        long before = (System.currentTimeMillis() - 946684800000L) / 1000;
        License license = new License();
        String code = license.getCode();
        assertTrue(code, code.matches("[0-9A-F]{8}"));
        long seconds = Long.parseLong(code, 16);
        assertTrue(seconds >= before && seconds <= before + 5);
        assertEquals("<unknown>", license.getIssuedTo());
        assertFalse(license.isPerpetual());
        assertEquals(0L, license.getExpiration().getTime());
    }

    @Test
    public void holderAndTypeAreChainedAndNullHolderIsRefused()
    {
        License license = new License();
        assertNull(license.getType());
        assertEquals("site", license.setIssuedTo("Acme Ltd").setType("site").getType());
        try {
            license.setIssuedTo(null);
            fail();
        } catch (IllegalArgumentException expected) {
            // A refused holder must leave the earlier value in place.
            assertEquals("Acme Ltd", license.getIssuedTo());
        }
    }

    @Test
    public void expirationRoundsUpToWholeSecondAndPerpetualIsSet() throws Exception
    {
        long second = 1800000000000L;
        // Expiration rounds up to a whole second: 1800000000001 ms becomes 1800000001000, while an
        // exact second is kept.
        assertEquals(second + 1000, new License().setExpiration(new Date(second + 1)).getExpiration().getTime());
        assertEquals(second, new License().setExpiration(new Date(second)).getExpiration().getTime());
        assertTrue(new License().setPerpetual().isPerpetual());
    }

    @Test(expected = ParseException.class)
    public void expirationThatDoesNotMatchTheFormatThrows() throws Exception
    {
        License license = new License();
        // setProperty accepts any text; the format is only checked when getExpiration parses it.
        license.setProperty(License.PROP_EXPIRATION_DATE, "2030-01-01");
        license.getExpiration();
    }

    @Test
    public void loadReadsFileAndMissingFileKeepsSource() throws Exception
    {
        License license = new License();
        assertNull(license.getSource());
        URL url = write("a.lic", "Code=0000ABCD\nKey=K-1\nIssuedTo=Beta\n");
        license.load(url);
        assertEquals("0000ABCD", license.getCode());
        assertEquals("K-1", license.getKey());
        assertEquals("Beta", license.getIssuedTo());
        assertEquals(url, license.getSource());
        try {
            license.load(new File(folder.getRoot(), "missing.lic").toURI().toURL());
            fail();
        } catch (IOException expected) {
            // The source is only replaced when a load succeeds, so the failed load keeps the first
            // URL.
            assertEquals(url, license.getSource());
        }
    }

    @Test
    public void toStringWritesCorePropertiesFirstAndLoadsBack() throws Exception
    {
        License license = new License().setIssuedTo("Acme").setType("site");
        license.setProperty("Seats", "5");
        String text = license.toString();
        // The code, key, holder, perpetual flag and expiry come first, with an unset key written
        // as null and the default expiry as the epoch in GMT; a blank line then precedes the other
        // properties.
        assertEquals("Code=" + license.getCode() + "\nKey=null\nIssuedTo=Acme\nPerpetual=false\nExpires=01/01/1970 00:00:00 GMT\n\nSeats=5\nType=site\n", text);
        License loaded = new License();
        loaded.load(write("b.lic", text));
        assertEquals(text, loaded.toString());
    }
}
