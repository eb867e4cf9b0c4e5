package com.prilavia.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Container for license related properties, including expiration date.
 *
 */
public final class License extends Properties
{
    private static final long serialVersionUID = 1L;

    final static String DEFVAL_ISSUED_TO = "<unknown>";
    final static String DEFVAL_EXPIRATION_DATE = "01/01/1970 00:00:00 GMT";

    public final static String PROP_CODE = "Code";
    public final static String PROP_KEY = "Key";
    public final static String PROP_TYPE = "Type";
    public final static String PROP_ISSUED_TO = "IssuedTo";
    public final static String PROP_PERPETUAL = "Perpetual";
    public final static String PROP_EXPIRATION_DATE = "Expires";
    final static String PROP_EXPIRATION_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss zzz";

    /**
     * Not serialized, so this is null after deserialization.
     */
    private transient URL source;

    /**
     * Constructor
     */
    public License()
    {
        // The code is the number of seconds elapsed since 01/01/2000 GMT, in hex.
        try {
            Date datum = new SimpleDateFormat(PROP_EXPIRATION_DATE_FORMAT).parse("01/01/2000 00:00:00 GMT");
            // Eight upper-case hex digits, zero-padded. For example, 256 seconds after the datum
            // gives 00000100.
            this.setProperty(PROP_CODE, String.format("%08X", (int)((new Date().getTime() - datum.getTime()) / 1000)));

            // Provide defaults to simplify handling
            this.setProperty(PROP_ISSUED_TO, DEFVAL_ISSUED_TO);
            this.setProperty(PROP_PERPETUAL, "false");
            // The default expiry is the epoch, so a new license has already expired until
            // setExpiration or setPerpetual is called.
            this.setProperty(PROP_EXPIRATION_DATE, DEFVAL_EXPIRATION_DATE);
        } catch (ParseException x) {
            // The datum is a fixed string that matches the format, so the checked ParseException
            // is only rethrown unchecked.
            throw new RuntimeException(x);
        }
    }

    /**
     * Loads the license from the given url.
     *
     * @param url
     *            The url to load.
     * @throws IOException
     */
    public void load(URL url) throws IOException
    {
        InputStream is = url.openStream();
        try {
            // No charset is given, so the platform default decodes the file.
            load(new InputStreamReader(is));
            // The source is recorded only after a successful read, so a failed load keeps any
            // earlier source.
            source = url;
        } finally {
            // Closing the underlying stream also releases the reader, and it runs even when
            // parsing fails.
            is.close();
        }
    }

    /**
     * The URL used to retrieve this license file.
     *
     * @return The source url. Null if certificate was not loaded using the {@link #load(URL)} method.
     */
    public URL getSource()
    {
        return source;
    }

    /**
     * Returns the license key.
     * 
     * @return The key.
     */
    final public String getKey()
    {
        return this.getProperty(PROP_KEY);
    }

    /**
     * Returns the license code.
     * 
     * @return The code.
     */
    final public String getCode()
    {
        return this.getProperty(PROP_CODE);
    }

    /**
     * Sets the license type.
     * 
     * @param type
     *            The string identifying the license type.
     * @return this certificate for method chaining.
     */
    final public License setType(String type)
    {
        this.setProperty(PROP_TYPE, type);
        return this;
    }

    /**
     * Returns the license type.
     * 
     * @return The license type, or null if not set.
     */
    final public String getType()
    {
        return this.getProperty(PROP_TYPE, null);
    }

    /**
     * Sets the companies name that this certificate is issued to.
     * 
     * @param name
     *            The entity name.
     */
    final public License setIssuedTo(String name)
    {
        // Properties cannot hold null values, so null is rejected here with a clearer message.
        if (name == null) throw new IllegalArgumentException("issued to entity name cannot be null");
        this.setProperty(PROP_ISSUED_TO, name);
        return this;
    }

    /**
     * Returns the company name that this certificate is issued to.
     * 
     * @return The name or "&lt;unknown&gt;" if not known.
     */
    final public String getIssuedTo()
    {
        return this.getProperty(PROP_ISSUED_TO, DEFVAL_ISSUED_TO);
    }

    /**
     * Sets flag indicating if the certificate never expires.
     * 
     */
    final public License setPerpetual()
    {
        this.setProperty(PROP_PERPETUAL, "true");
        return this;
    }

    /**
     * Returns a flag indicating if the certificate is perpetual or not.
     * 
     * @return True if the certificate never expires.
     */
    final public boolean isPerpetual()
    {
        // Any value other than "true", ignoring case, counts as false.
        return Boolean.valueOf(this.getProperty(PROP_PERPETUAL, "false"));
    }

    /**
     * Sets the date and time (to second granularity) when the certificate expires.
     *
     * @param date
     *            The expiry date
     * @return this certificate for method chaining.
     */
    final public License setExpiration(Date date)
    {
        // Rounds up to the next whole second, because the stored format keeps no milliseconds. For
        // example 10:00:00.001 becomes 10:00:01, while 10:00:00.000 stays as it is.
        this.setProperty(
            PROP_EXPIRATION_DATE,
            new SimpleDateFormat(PROP_EXPIRATION_DATE_FORMAT).format(new Date(
                date.getTime() % 1000 == 0 ? ((date.getTime() / 1000) * 1000) : ((date.getTime() / 1000) * 1000) + 1000
            ))
        );
        return this;
    }

    /**
     * Returns the date and time (to second granularity) when the certificate expires.
     * 
     * @return The expiry date.
     */
    final public Date getExpiration() throws Exception
    {
        // Throws ParseException if the stored text does not match the format.
        return new SimpleDateFormat(PROP_EXPIRATION_DATE_FORMAT).parse(this.getProperty(PROP_EXPIRATION_DATE, DEFVAL_EXPIRATION_DATE));
    }

    /**
     * String encoding of the certificate.
     */
    @Override
    final public String toString()
    {
        List<String> propertyNames = new ArrayList<>(stringPropertyNames());
        Collections.sort(propertyNames);

        StringBuilder sb = new StringBuilder();
        // The five core properties always come first, in fixed order; a missing Key prints as
        // "Key=null".
        sb.append(PROP_CODE).append("=").append(this.getProperty(PROP_CODE)).append("\n");
        sb.append(PROP_KEY).append("=").append(this.getProperty(PROP_KEY)).append("\n");
        sb.append(PROP_ISSUED_TO).append("=").append(this.getProperty(PROP_ISSUED_TO)).append("\n");
        sb.append(PROP_PERPETUAL).append("=").append(this.getProperty(PROP_PERPETUAL)).append("\n");
        sb.append(PROP_EXPIRATION_DATE).append("=").append(this.getProperty(PROP_EXPIRATION_DATE)).append("\n");
        sb.append("\n");

        // The remaining properties follow in sorted order after a blank line, without repeating
        // the core ones.
        for (String propertyName : propertyNames) {
            if (!propertyName.equals(PROP_CODE) && !propertyName.equals(PROP_KEY) && !propertyName.equals(PROP_ISSUED_TO) && !propertyName.equals(PROP_PERPETUAL)
                    && !propertyName.equals(PROP_EXPIRATION_DATE)) {
                sb.append(propertyName).append("=").append(this.getProperty(propertyName)).append("\n");
            }
        }

        return sb.toString();
    }
}
