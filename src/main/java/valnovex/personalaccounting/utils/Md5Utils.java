package valnovex.personalaccounting.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * The MD5 of the text as 32 lower-case hex digits; the PIN and the secret answer are stored so.
     */
    public static String convertPassMd5(String pass) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(pass.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

}
