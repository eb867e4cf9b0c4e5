import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.prilavia.license.License;

/**
 * Makes a license, writes it to a file, loads it back and prints what was loaded.
 */
public class LicenseExample
{
    /**
     * Runs the example.
     *
     * @param args
     *            The holder, the type, the days until expiry (or "perpetual") and the file to write.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 4) {
            System.err.println("usage: java -cp target/classes examples/LicenseExample.java <issued-to> <type> <days|perpetual> <file>");
            System.exit(1);
        }

        License license = new License().setIssuedTo(args[0]).setType(args[1]);
        if (args[2].equals("perpetual")) {
            license.setPerpetual();
        } else {
            license.setExpiration(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(Long.parseLong(args[2]))));
        }

        File file = new File(args[3]);
        Writer out = new FileWriter(file);
        try {
            out.write(license.toString());
        } finally {
            out.close();
        }

        License loaded = new License();
        loaded.load(file.toURI().toURL());
        System.out.println("Source:    " + loaded.getSource());
        System.out.println("Code:      " + loaded.getCode());
        System.out.println("IssuedTo:  " + loaded.getIssuedTo());
        System.out.println("Type:      " + loaded.getType());
        System.out.println("Perpetual: " + loaded.isPerpetual());
        System.out.println("Expires:   " + loaded.getExpiration());
    }
}
