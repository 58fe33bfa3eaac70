/*
 * Parses the arguments, gets the exclusive canonicalizer from TransformProvider, initializes it
 * with any inclusive prefixes and streams the canonical form of the file to standard output.
 */
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

import com.ibm.xml.crypto.dsig.TransformProvider;

/**
 * Writes the exclusive canonical form of an XML file to standard output:
 * java -cp target/classes example/Canonicalize.java [--comments] FILE [PREFIX...]
 */
public class Canonicalize {

    public static void main(String[] args) throws Exception {
        List<String> rest = Arrays.asList(args);
        // --comments counts only as the first argument; in "f.xml --comments" it is taken as a
        // prefix.
        boolean comments = !rest.isEmpty() && rest.get(0).equals("--comments");
        if (comments)
            rest = rest.subList(1, rest.size());
        if (rest.isEmpty()) {
            System.err.println("usage: Canonicalize [--comments] FILE [PREFIX...]");
            // Reached when nothing follows an optional --comments; the exit status is 2.
            System.exit(2);
        }
        String algorithm = comments ? CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS : CanonicalizationMethod.EXCLUSIVE;
        TransformService c14n = TransformService.getInstance(algorithm, "DOM", new TransformProvider());
        // Everything after the file name is a prefix: "--comments f.xml ds #default" gives [ds,
        // #default].
        List<String> prefixes = rest.subList(1, rest.size());
        // No prefixes means null parameters.
        c14n.init(prefixes.isEmpty() ? null : new ExcC14NParameterSpec(prefixes));
        try (FileInputStream in = new FileInputStream(rest.get(0))) {
            c14n.transform(new OctetStreamData(in), null, System.out);
        }
        System.out.flush();
    }
}
